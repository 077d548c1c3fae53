// Stand-in for the team server host's debug session manager: the registered factories and the open sessions.
package com.ibm.debug.team.service;

import com.ibm.debug.team.model.EDebugAttribute;
import com.ibm.debug.team.service.internal.sessions.IDebugConnectionFactory;
import com.ibm.debug.team.service.internal.sessions.IDebugSession;
import com.ibm.debug.team.service.internal.sessions.IDebugSessionFactory;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DebugSessionManager {

	public final List<IDebugSessionFactory> sessionFactories = new CopyOnWriteArrayList<>();
	public final List<IDebugConnectionFactory> connectionFactories = new CopyOnWriteArrayList<>();
	private final Map<String, IDebugSession> fSessions = new ConcurrentHashMap<>();

	public IDebugSession createDebugSession(String userId, String applicationType, EDebugAttribute[] attributes)
			throws TeamRepositoryException {
		for (IDebugSessionFactory factory : sessionFactories) {
			IDebugSession session = factory.createDebugSession(userId, applicationType, attributes);
			if (session != null) {
				fSessions.put(session.getEDebugSession().getId(), session);
				return session;
			}
		}
		throw new TeamRepositoryException("No debug session factory for " + applicationType);
	}

	public IDebugSession getDebugSession(String sessionId) {
		return fSessions.get(sessionId);
	}

	public Collection<IDebugSession> getDebugSessions() {
		return fSessions.values();
	}

	public void removeDebugSession(String userId, String sessionId) throws TeamRepositoryException {
		fSessions.remove(sessionId);
	}
}
