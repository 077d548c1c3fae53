/*
 * Checks the submitted "pdt.port" configuration value and returns a map from property name to
 * error status, which stays empty when the value passes. A value outside -1 to 65535 is rejected.
 * The value -1 is accepted without further checks. Any other port is probed for availability
 * unless it equals the port the daemon already uses.
 */
package com.ibm.debug.pdt.internal.team.service;

import com.ibm.team.repository.service.IConfigurationPropertyValidator;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Validator for the PDT Team Debug configuration properties.
 */
public class PDTTeamDebugConfigPropertyValidator implements IConfigurationPropertyValidator {

	public Map<String, IStatus> validateProperties(Map<String, Object> properties, boolean fast) {
        // Holds at most one entry, keyed by "pdt.port", so an empty map means the value passed.
        Map<String, IStatus> statuses = new HashMap<String, IStatus>(1);
        // The cast assumes the framework supplies the port as an Integer.
        Integer pdtPort = (Integer)properties.get("pdt.port"); //$NON-NLS-1$

        // Check for valid range
        if (pdtPort.intValue() < -1 || pdtPort.intValue() > 65535) {
            Status status = new Status(IStatus.ERROR, "com.ibm.debug.pdt.team.service", Messages.getClientString("PDTTeamDebugConfigPropertyValidator.0")); //$NON-NLS-1$     //$NON-NLS-2$ //$NON-NLS-3$
            statuses.put("pdt.port", status); //$NON-NLS-1$
        }
        else if (pdtPort.intValue() != -1) {
            // Skipping the probe when the value matches the daemon's current port means that port
            // is not reported as in use.
            if (PDTTeamDebugServiceUtils.getDaemonPort() != pdtPort.intValue()) {
                boolean isPortAvailable = PDTTeamDebugServiceUtils.isPortValid(pdtPort);
                if (!isPortAvailable) {
                    Status status = new Status(IStatus.ERROR, "com.ibm.debug.pdt.team.service", "Port chosen is already in use"); //$NON-NLS-1$ //$NON-NLS-2$
                    statuses.put("pdt.port", status); //$NON-NLS-1$
                }
            }
        }
        // The fast flag is not consulted; the same checks run either way.
        return statuses;
	}
}
