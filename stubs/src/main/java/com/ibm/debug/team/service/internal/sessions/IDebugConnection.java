// Stand-in for the team server host's debug connection type.
package com.ibm.debug.team.service.internal.sessions;

import com.ibm.debug.team.model.EDebugAttribute;
import com.ibm.debug.team.model.EDebugConnection;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IDebugConnection {

	EDebugConnection getEDebugConnection();

	EDebugAttribute[] connectWithClient(String userId, EDebugAttribute[] attributes) throws TeamRepositoryException;

	void closeClientConnection(String userId) throws TeamRepositoryException;

	boolean isConnectedToClient();
}
