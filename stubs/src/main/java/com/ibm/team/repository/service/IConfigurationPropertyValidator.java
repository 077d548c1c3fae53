// Stand-in for the team server host's configuration property validator type.
package com.ibm.team.repository.service;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;

public interface IConfigurationPropertyValidator {

	Map<String, IStatus> validateProperties(Map<String, Object> properties, boolean fast);
}
