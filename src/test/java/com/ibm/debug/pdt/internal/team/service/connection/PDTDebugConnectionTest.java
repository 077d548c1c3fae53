/*
 * Runs the PDT daemon end to end over loopback. A test socket plays the debug target and writes
 * the length-prefixed handshake to the daemon port, while a local ServerSocket plays the user's
 * client daemon that the relay dials. One server is started on a free port before all tests and
 * stopped after them, so every test shares the session manager singleton and the sessions it
 * holds. Tests drive the server through its console commands and read the "sessions" output to see
 * whether a connection has a client attached.
 */
package com.ibm.debug.pdt.internal.team.service.connection;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.debug.pdt.internal.team.service.Messages;
import com.ibm.debug.pdt.internal.team.service.PDTTeamDebugServiceUtils;
import com.ibm.debug.team.common.service.ITeamDebugService;
import com.ibm.debug.team.service.DebugSessionManager;
import com.ibm.debug.team.service.TeamDebugTools;
import com.ibm.team.repository.service.TeamServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Targets and clients on loopback, joined through the stand-in server as its start joins them.
 */
public class PDTDebugConnectionTest {

	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	/**
	 * This is the same singleton the service gets from TeamDebugTools, so the tests see the
	 * sessions it creates and removes.
	 */
	private static final DebugSessionManager SESSIONS = TeamDebugTools.getDebugSessionManager();
	private static TeamServer server;

	@BeforeClass
	public static void startServer() {
		server = new TeamServer();
		server.command("port 0");
	}

	@AfterClass
	public static void stopServer() {
		// "port -1" deactivates the daemon, which waits for its thread to end, and then leaves it
		// off.
		server.command("port -1");
	}

	/**
	 * Writes the handshake in the form DaemonProtocolInfo reads: a 4-byte big-endian count, then
	 * the UTF-8 text. For example, "qteamuser=nobody\n" goes out as 0,0,0,17 followed by 17 bytes.
	 */
	private static Socket target(String handshake) throws IOException {
		Socket target = new Socket(LOOPBACK, PDTTeamDebugServiceUtils.getDaemonPort());
		// The 5-second read timeout makes a stalled relay fail the test instead of hanging it.
		target.setSoTimeout(5000);
		DataOutputStream out = new DataOutputStream(target.getOutputStream());
		out.writeInt(handshake.getBytes(UTF_8).length);
		out.write(handshake.getBytes(UTF_8));
		return target;
	}

	private static Socket accept(ServerSocket clientDaemon) throws IOException {
		Socket client = clientDaemon.accept();
		client.setSoTimeout(5000);
		return client;
	}

	/**
	 * Blocks until exactly length bytes arrive and fails on timeout or early end of stream. A
	 * fresh DataInputStream on each call loses nothing, because DataInputStream does not read
	 * ahead.
	 */
	private static String read(Socket socket, int length) throws IOException {
		byte[] bytes = new byte[length];
		new DataInputStream(socket.getInputStream()).readFully(bytes);
		return new String(bytes, UTF_8);
	}

	private static String readHandshake(Socket client) throws IOException {
		return read(client, new DataInputStream(client.getInputStream()).readInt());
	}

	/**
	 * Takes everything after "debugSessionId=" (15 characters), trimmed of the newline. This
	 * assumes the id is the last argument, as the handshake assertions check.
	 */
	private static String sessionId(String handshake) {
		return handshake.substring(handshake.indexOf("debugSessionId=") + 15).trim();
	}

	/**
	 * Polls up to 100 times, 50 ms apart (about 5 seconds), then asserts, so a condition that is
	 * never met fails instead of waiting forever.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void relaysATargetToTheFirstOfItsUsersHostsThatAnswers() throws Exception {
		try (ServerSocket clientDaemon = new ServerSocket(0, 1, LOOPBACK)) {
			server.command("user alice " + clientDaemon.getLocalPort() + " 127.0.0.2,127.0.0.1");
			Socket target = target("qteamuser=alice\nprogram=hello\n");
			// The target sends data before any client exists. That data must be held and delivered
			// after the client's handshake.
			target.getOutputStream().write("ping".getBytes(UTF_8));
			Socket client = accept(clientDaemon);
			String handshake = readHandshake(client);
			// The client's handshake repeats the target's arguments in order and then adds the
			// session id.
			assertTrue(handshake, handshake.startsWith("qteamuser=alice\nprogram=hello\ncom.ibm.debug.team.client.ui.debugSessionId="));
			assertEquals("ping", read(client, 4));
			client.getOutputStream().write("pong".getBytes(UTF_8));
			assertEquals("pong", read(target, 4));
			ITeamDebugService users = (ITeamDebugService) PDTTeamDebugServiceUtils.getServiceContext().getService(ITeamDebugService.class);
			// The test expects the host that answered to be at the front of the user's host list.
			assertEquals("127.0.0.1", users.getUser("alice").getHosts().get(0));
			assertTrue(server.command("sessions").contains("client attached"));

			// Both sides sending at once must not stall the relay.
			byte[] bulk = new byte[1 << 20];
			// Each side writes 1 MiB on its own thread. Writing on this thread and reading
			// afterwards would block once the socket buffers fill.
			for (Socket side : new Socket[] {target, client}) {
				new Thread(() -> {
					try {
						side.getOutputStream().write(bulk);
					} catch (IOException e) {}
				}).start();
			}
			// The bytes are zeros, and each one decodes to one character, so the string length
			// equals the byte count.
			assertEquals(bulk.length, read(client, bulk.length).length());
			assertEquals(bulk.length, read(target, bulk.length).length());

			// The client leaving keeps the target; the target leaving ends the session.
			client.close();
			// After the client closes, the session stays, and its connection shows no client.
			waitFor(() -> server.command("sessions").contains("client none"));
			target.close();
			// Only the target closing removes the session from the manager.
			waitFor(() -> SESSIONS.getDebugSession(sessionId(handshake)) == null);
		}
	}

	@Test
	public void closesATargetWhoseUserIsUnknown() throws Exception {
		Socket target = target("qteamuser=nobody\n");
		// User "nobody" is not registered, so the daemon closes the target and the read returns -1
		// at end of stream. The empty-manager check also relies on the other tests having removed
		// their sessions.
		assertEquals(-1, target.getInputStream().read());
		waitFor(() -> SESSIONS.getDebugSessions().isEmpty());
	}

	@Test
	public void transfersASessionToAnotherUsersClient() throws Exception {
		try (ServerSocket aliceDaemon = new ServerSocket(0, 1, LOOPBACK); ServerSocket carolDaemon = new ServerSocket(0, 1, LOOPBACK)) {
			server.command("user alice " + aliceDaemon.getLocalPort() + " 127.0.0.1");
			server.command("user carol " + carolDaemon.getLocalPort() + " 127.0.0.1");
			Socket target = target("qteamuser=alice\n");
			Socket alice = accept(aliceDaemon);
			String sessionId = sessionId(readHandshake(alice));
			// Connection 1 is the session's target connection. Bob is not one of the session's
			// users, so connecting him is refused with the bundle's message.
			waitFor(() -> server.command("sessions").contains("client attached"));
			assertEquals("error: " + Messages.getClientString("DebugServiceMessages.connectionRefused") + "\n",
					server.command("connect " + sessionId + " 1 bob"));

			// Transferring from alice to carol ends alice's client socket and leaves the
			// connection with no client.
			server.command("transfer " + sessionId + " alice carol");
			assertEquals(-1, alice.getInputStream().read());
			waitFor(() -> server.command("sessions").contains("client none"));
			// Bytes the target sends while no client is attached reach the next client.
			target.getOutputStream().write("data".getBytes(UTF_8));
			// The pause gives the daemon time to take in the bytes before carol connects.
			Thread.sleep(200);
			server.command("connect " + sessionId + " 1 carol");
			Socket carol = accept(carolDaemon);
			// The handshake still names alice, the owner, even though carol is the one connecting.
			assertEquals("qteamuser=alice\ncom.ibm.debug.team.client.ui.debugSessionId=" + sessionId + "\n", readHandshake(carol));
			assertEquals("data", read(carol, 4));
			target.close();
			// Closing the target ends the transferred session too.
			waitFor(() -> SESSIONS.getDebugSession(sessionId) == null);
		}
	}
}
