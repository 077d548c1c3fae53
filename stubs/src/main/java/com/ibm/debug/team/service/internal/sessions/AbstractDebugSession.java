// Stand-in for the team server host's debug session base class.
package com.ibm.debug.team.service.internal.sessions;

import com.ibm.debug.team.model.EDebugAttribute;
import com.ibm.debug.team.model.EDebugSession;
import com.ibm.debug.team.model.EUser;
import com.ibm.debug.team.model.ModelFactory;
import com.ibm.debug.team.service.TeamDebugTools;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractDebugSession implements IDebugSession {

	private static final AtomicInteger NEXT_SESSION_ID = new AtomicInteger();
	private final AtomicInteger fNextConnectionId = new AtomicInteger();
	private final Map<Integer, IDebugConnection> fConnections = new ConcurrentSkipListMap<>();
	private final EDebugSession fSession = ModelFactory.eINSTANCE.createEDebugSession();

	public void init(String userId, String applicationType, EDebugAttribute[] attributes) throws TeamRepositoryException {
		fSession.setId(String.valueOf(NEXT_SESSION_ID.incrementAndGet()));
		addUser(userId);
		createInitialConnections();
	}

	private void addUser(String userId) {
		EUser user = ModelFactory.eINSTANCE.createEUser();
		user.setUserId(userId);
		fSession.getUsers().put(userId, user);
	}

	protected abstract void createInitialConnections() throws TeamRepositoryException;

	protected abstract IDebugConnection doConnectWithClient(String userId, int connectionId, EDebugAttribute[] attributes)
			throws TeamRepositoryException;

	protected abstract void doTransfer(String originator, String userId) throws TeamRepositoryException;

	protected abstract boolean supportsConnection(String connectionType);

	protected void connectWithTarget(String userId, String connectionType, EDebugAttribute[] attributes) throws TeamRepositoryException {
		if (!supportsConnection(connectionType)) {
			throw new TeamRepositoryException("Connection type not supported: " + connectionType);
		}
		int connectionId = fNextConnectionId.incrementAndGet();
		for (IDebugConnectionFactory factory : TeamDebugTools.getDebugSessionManager().connectionFactories) {
			IDebugConnection connection = factory.createConnection(userId, this, connectionType, attributes, connectionId);
			if (connection != null) {
				fConnections.put(connectionId, connection);
				return;
			}
		}
		throw new TeamRepositoryException("No debug connection factory for " + connectionType);
	}

	public IDebugConnection getConnection(int connectionId) {
		return fConnections.get(connectionId);
	}

	public IDebugConnection[] getConnections() {
		return fConnections.values().toArray(new IDebugConnection[0]);
	}

	public EUser getOwner() {
		return fSession.getUsers().get(0).getValue();
	}

	public EDebugSession getEDebugSession() {
		return fSession;
	}

	public IDebugConnection connectWithClient(String userId, int connectionId, EDebugAttribute[] attributes) throws TeamRepositoryException {
		return doConnectWithClient(userId, connectionId, attributes);
	}

	public void transfer(String originator, String userId) throws TeamRepositoryException {
		doTransfer(originator, userId);
		addUser(userId);
	}
}
