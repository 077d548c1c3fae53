/*
 * Checks the pdt.port validator. Values out of range get the bundle's message, and -1, which
 * leaves the daemon off, gets no status. A port another socket holds is rejected until that socket
 * is released, and the port the running daemon itself holds is accepted.
 */
package com.ibm.debug.pdt.internal.team.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.team.repository.service.TeamServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.junit.Test;

public class PDTTeamDebugConfigPropertyValidatorTest {

	/**
	 * Validates a one-entry property map and returns the status for pdt.port, which is null when
	 * the port passes.
	 */
	private static IStatus validate(int port) {
		return new PDTTeamDebugConfigPropertyValidator().validateProperties(Map.of("pdt.port", port), false).get("pdt.port");
	}

	@Test
	public void acceptsOnlyAPortInRangeThatIsFreeOrTheDaemons() throws Exception {
		String outOfRange = Messages.getClientString("PDTTeamDebugConfigPropertyValidator.0");
		assertEquals(outOfRange, validate(-2).getMessage());
		assertEquals(outOfRange, validate(65536).getMessage());
		assertNull(validate(-1));
		int port;
		// Port 0 lets the system pick any free port, so the test needs no fixed number.
		try (ServerSocket held = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = held.getLocalPort();
			assertEquals("Port chosen is already in use", validate(port).getMessage());
		}
		// The same port passes once the socket is closed, so the earlier rejection came from the
		// port being held.
		assertNull(validate(port));

		TeamServer server = new TeamServer();
		// "port 0" makes the daemon bind a free port, which must then validate even though it is
		// bound. "port -1" in finally stops the daemon and frees the port.
		server.command("port 0");
		try {
			assertNull(validate(PDTTeamDebugServiceUtils.getDaemonPort()));
		} finally {
			server.command("port -1");
		}
	}
}
