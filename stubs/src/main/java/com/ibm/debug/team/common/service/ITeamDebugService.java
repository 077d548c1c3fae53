// Stand-in for the team server host's debug service: the users whose client daemons are known.
package com.ibm.debug.team.common.service;

import com.ibm.debug.team.model.EUser;

public interface ITeamDebugService {

	EUser getUser(String userId);
}
