// Stand-in for the team server host's debug model: a session and its users, the owner first.
package com.ibm.debug.team.model;

import org.eclipse.emf.common.util.BasicEMap;
import org.eclipse.emf.common.util.EMap;

public class EDebugSession {

	private String fId;
	private final EMap<String, EUser> fUsers = new BasicEMap<>();

	public String getId() {
		return fId;
	}

	public void setId(String id) {
		fId = id;
	}

	public EMap<String, EUser> getUsers() {
		return fUsers;
	}
}
