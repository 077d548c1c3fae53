package com.ibm.debug.pdt.internal.team.service;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Access to the running PDT Team Debug service and its daemon port.
 */
public class PDTTeamDebugServiceUtils {

	/**
	 * @return The running service, which gives the host's services.
	 */
	public static PDTTeamDebugService getServiceContext() {
		return PDTTeamDebugService.fRunningService;
	}

	/**
	 * @return The port the daemon listens on now, or -1 when it does not listen.
	 */
	public static int getDaemonPort() {
		PDTTeamDebugService service = PDTTeamDebugService.fRunningService;
		return service == null ? -1 : service.getDaemonPort();
	}

	/**
	 * @return Whether a server socket can be bound to the port now.
	 */
	public static boolean isPortValid(int port) {
		try (ServerSocket socket = new ServerSocket(port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
