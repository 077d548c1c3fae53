/*
 * Creates and initializes a PDTDebugConnection when the connection type is "com.ibm.debug.pdt",
 * passing all arguments to init, and returns null for any other type.
 */
package com.ibm.debug.pdt.internal.team.service.connection;

import com.ibm.debug.team.model.EDebugAttribute;
import com.ibm.debug.team.service.internal.sessions.IDebugConnection;
import com.ibm.debug.team.service.internal.sessions.IDebugConnectionFactory;
import com.ibm.debug.team.service.internal.sessions.IDebugSession;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Factory for creating PDT debug connections.
 */
public class PDTDebugConnectionFactory implements IDebugConnectionFactory {

	public IDebugConnection createConnection(String userId, IDebugSession session, String connectionType, EDebugAttribute[] attributes,
			int connectionId) throws TeamRepositoryException {
		if (connectionType.equals("com.ibm.debug.pdt")) { //$NON-NLS-1$
			PDTDebugConnection connection = new PDTDebugConnection();
			// init receives the session and connection id before the connection is handed back.
			connection.init(userId, session, connectionType, attributes, connectionId);
			return connection;
		}
		return null;
	}

}
