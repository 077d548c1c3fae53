// Stand-in for the team server host's debug model: a user and the client daemon's hosts and port.
package com.ibm.debug.team.model;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

public class EUser {

	private String fUserId;
	private final EList<String> fHosts = new BasicEList<>();
	private int fDaemonPort;

	public String getUserId() {
		return fUserId;
	}

	public void setUserId(String userId) {
		fUserId = userId;
	}

	public EList<String> getHosts() {
		return fHosts;
	}

	public int getDaemonPort() {
		return fDaemonPort;
	}

	public void setDaemonPort(int daemonPort) {
		fDaemonPort = daemonPort;
	}
}
