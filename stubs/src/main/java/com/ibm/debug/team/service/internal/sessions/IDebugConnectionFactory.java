// Stand-in for the team server host's debug connection factory type.
package com.ibm.debug.team.service.internal.sessions;

import com.ibm.debug.team.model.EDebugAttribute;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IDebugConnectionFactory {

	IDebugConnection createConnection(String userId, IDebugSession session, String connectionType, EDebugAttribute[] attributes,
			int connectionId) throws TeamRepositoryException;
}
