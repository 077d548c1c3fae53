/*
 * Creates and initializes a PDTDebugSession for the application type "com.ibm.debug.pdt" and
 * returns null for any other type.
 */
package com.ibm.debug.pdt.internal.team.service.connection;

import com.ibm.debug.team.model.EDebugAttribute;
import com.ibm.debug.team.service.internal.sessions.IDebugSession;
import com.ibm.debug.team.service.internal.sessions.IDebugSessionFactory;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Factory for creating PDT debug sessions.
 */
public class PDTDebugSessionFactory implements IDebugSessionFactory {

	public IDebugSession createDebugSession(String userId, String applicationType, EDebugAttribute[] attributes)
			throws TeamRepositoryException {
		if (applicationType.equals("com.ibm.debug.pdt")) { //$NON-NLS-1$
			PDTDebugSession session = new PDTDebugSession();
			// init receives the requesting user id and the creation attributes.
			session.init(userId, applicationType, attributes);
			return session;
		}
		return null;
	}

}
