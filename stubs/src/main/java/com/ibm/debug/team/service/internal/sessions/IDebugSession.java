// Stand-in for the team server host's debug session type.
package com.ibm.debug.team.service.internal.sessions;

import com.ibm.debug.team.model.EDebugAttribute;
import com.ibm.debug.team.model.EDebugSession;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IDebugSession {

	EDebugSession getEDebugSession();

	IDebugConnection[] getConnections();

	IDebugConnection connectWithClient(String userId, int connectionId, EDebugAttribute[] attributes) throws TeamRepositoryException;

	void transfer(String originator, String userId) throws TeamRepositoryException;

	void connectionClosed(IDebugConnection connection);
}
