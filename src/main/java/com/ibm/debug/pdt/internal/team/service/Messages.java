package com.ibm.debug.pdt.internal.team.service;

import java.util.ResourceBundle;

/**
 * The plug-in's messages, from messages.properties beside this class.
 */
public class Messages {

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("com.ibm.debug.pdt.internal.team.service.messages"); //$NON-NLS-1$

	public static String getClientString(String key) {
		return RESOURCE_BUNDLE.getString(key);
	}
}
