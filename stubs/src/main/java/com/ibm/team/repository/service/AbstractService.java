// Stand-in for the team server host's service base class: the host's service registry and configuration.
package com.ibm.team.repository.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractService {

	static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();
	static final Map<String, Integer> CONFIGURATION = new ConcurrentHashMap<>();

	public Object getService(Class<?> serviceClass) {
		return SERVICES.get(serviceClass);
	}

	public int getIntegerConfigProperty(String name) {
		return CONFIGURATION.get(name);
	}

	public void activate() {}

	public void deactivate() {}
}
