// Stand-in for the team server host's debug service tools.
package com.ibm.debug.team.service;

public class TeamDebugTools {

	private static final DebugSessionManager SESSION_MANAGER = new DebugSessionManager();

	public static DebugSessionManager getDebugSessionManager() {
		return SESSION_MANAGER;
	}
}
