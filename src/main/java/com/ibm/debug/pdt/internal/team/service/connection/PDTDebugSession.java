/*
 * Represents one PDT debug session on the service side. It opens a target connection when created,
 * routes client attach requests to an existing connection by id and detaches clients on transfer.
 * It removes the session from the manager once a PDT connection closes.
 */
package com.ibm.debug.pdt.internal.team.service.connection;

import com.ibm.debug.team.model.EDebugAttribute;
import com.ibm.debug.team.model.EDebugSession;
import com.ibm.debug.team.service.TeamDebugTools;
import com.ibm.debug.team.service.internal.sessions.AbstractDebugSession;
import com.ibm.debug.team.service.internal.sessions.IDebugConnection;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * There is one PDT Debug Session instance for each PDT Debug session.
 * Manages the PDT Debug Connections.
 */
public class PDTDebugSession extends AbstractDebugSession {
	
	public PDTDebugSession() {}
	
	/**
	 * Uses the owner's user id and no attributes for the target connection.
	 */
	protected void createInitialConnections() throws TeamRepositoryException {
		// Make an initial connection to the target
		connectWithTarget(getOwner().getUserId(), "com.ibm.debug.pdt", new EDebugAttribute[0]); //$NON-NLS-1$
	}

	protected IDebugConnection doConnectWithClient(String userId, int connectionId, EDebugAttribute[] attributes)
			throws TeamRepositoryException {
		// An unknown connection id yields null, and no client connect is attempted.
		IDebugConnection connection = getConnection(connectionId);
		if (connection != null) {
			connection.connectWithClient(userId, attributes);
			return connection;
		}
		return null;
	}

	/**
	 * Only the client side of each connection is closed, using the originator's id; the target
	 * sockets stay open.
	 */
	protected void doTransfer(String originator, String userId) throws TeamRepositoryException {
		IDebugConnection[] connections = getConnections();
		for (int i=0; i<connections.length; i++) {
			connections[i].closeClientConnection(originator);
		}
	}

	protected boolean supportsConnection(String connectionType) {
		if (connectionType.equals("com.ibm.debug.pdt")) { //$NON-NLS-1$
			return true;
		}
		return false;
	}

	public void connectionClosed(IDebugConnection connection) {
		if (connection.getEDebugConnection().getConnectionType().equals("com.ibm.debug.pdt")) { //$NON-NLS-1$
			// Close the session after the connection closes.
			try {
				EDebugSession session = getEDebugSession();
				// The session is removed under the id of its first listed user. A
				// TeamRepositoryException from the removal is ignored.
				TeamDebugTools.getDebugSessionManager().removeDebugSession(session.getUsers().get(0).getValue().getUserId(), session.getId());
			} catch (TeamRepositoryException e) {
				
			}
		} 
	}
}
