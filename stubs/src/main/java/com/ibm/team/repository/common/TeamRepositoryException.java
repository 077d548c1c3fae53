// Stand-in for the team server host's exception type.
package com.ibm.team.repository.common;

public class TeamRepositoryException extends Exception {

	public TeamRepositoryException(String message) {
		super(message);
	}

	public TeamRepositoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
