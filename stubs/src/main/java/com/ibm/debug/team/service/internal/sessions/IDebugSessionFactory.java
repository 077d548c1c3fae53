// Stand-in for the team server host's debug session factory type.
package com.ibm.debug.team.service.internal.sessions;

import com.ibm.debug.team.model.EDebugAttribute;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IDebugSessionFactory {

	IDebugSession createDebugSession(String userId, String applicationType, EDebugAttribute[] attributes)
			throws TeamRepositoryException;
}
