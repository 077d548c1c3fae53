// Stand-in for the team server host's debug model: a named attribute.
package com.ibm.debug.team.model;

public class EDebugAttribute {

	private String fKey;
	private String fValue;

	public String getKey() {
		return fKey;
	}

	public void setKey(String key) {
		fKey = key;
	}

	public String getValue() {
		return fValue;
	}

	public void setValue(String value) {
		fValue = value;
	}
}
