// Stand-in for the team server host's debug model: a connection of a session.
package com.ibm.debug.team.model;

public class EDebugConnection {

	private String fDebugSessionId;
	private String fConnectionType;
	private int fConnectionId;

	public String getDebugSessionId() {
		return fDebugSessionId;
	}

	public void setDebugSessionId(String debugSessionId) {
		fDebugSessionId = debugSessionId;
	}

	public String getConnectionType() {
		return fConnectionType;
	}

	public void setConnectionType(String connectionType) {
		fConnectionType = connectionType;
	}

	public int getConnectionId() {
		return fConnectionId;
	}

	public void setConnectionId(int connectionId) {
		fConnectionId = connectionId;
	}
}
