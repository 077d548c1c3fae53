// Stand-in for the team server host's debug model factory.
package com.ibm.debug.team.model;

public class ModelFactory {

	public static final ModelFactory eINSTANCE = new ModelFactory();

	public EDebugAttribute createEDebugAttribute() {
		return new EDebugAttribute();
	}

	public EUser createEUser() {
		return new EUser();
	}

	public EDebugSession createEDebugSession() {
		return new EDebugSession();
	}

	public EDebugConnection createEDebugConnection() {
		return new EDebugConnection();
	}
}
