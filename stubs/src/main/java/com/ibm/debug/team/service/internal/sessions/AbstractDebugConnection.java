// Stand-in for the team server host's debug connection base class.
package com.ibm.debug.team.service.internal.sessions;

import com.ibm.debug.team.model.EDebugAttribute;
import com.ibm.debug.team.model.EDebugConnection;
import com.ibm.debug.team.model.ModelFactory;
import com.ibm.team.repository.common.TeamRepositoryException;

public abstract class AbstractDebugConnection implements IDebugConnection {

	private IDebugSession fSession;
	private final EDebugConnection fConnection = ModelFactory.eINSTANCE.createEDebugConnection();

	public void init(String userId, IDebugSession session, String connectionType, EDebugAttribute[] attributes, int connectionId)
			throws TeamRepositoryException {
		fSession = session;
		fConnection.setDebugSessionId(session.getEDebugSession().getId());
		fConnection.setConnectionType(connectionType);
		fConnection.setConnectionId(connectionId);
		doConnectWithTarget();
	}

	protected abstract void doConnectWithTarget() throws TeamRepositoryException;

	public EDebugConnection getEDebugConnection() {
		return fConnection;
	}

	public void close() throws Exception {
		fSession.connectionClosed(this);
	}
}
