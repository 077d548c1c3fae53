package com.ibm.debug.pdt.internal.team.service;

import com.ibm.debug.pdt.internal.team.service.connection.DaemonProtocolInfo;
import com.ibm.debug.pdt.internal.team.service.connection.PDTDebugConnection;
import com.ibm.debug.team.model.EDebugAttribute;
import com.ibm.debug.team.service.TeamDebugTools;
import com.ibm.debug.team.service.internal.sessions.IDebugSession;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * The PDT daemon: debug targets connect to the "pdt.port" and each gets a debug session whose
 * connection relays it to its user's client.
 */
public class PDTTeamDebugService extends AbstractService {

	static PDTTeamDebugService fRunningService;
	private ServerSocketChannel fServerChannel;
	private Thread fDaemonThread;

	/**
	 * Listens on "pdt.port" in a thread of its own, unless the port is -1.
	 */
	public void activate() {
		fRunningService = this;
		int port = getIntegerConfigProperty("pdt.port"); //$NON-NLS-1$
		if (port == -1) {
			return;
		}
		try {
			fServerChannel = ServerSocketChannel.open().bind(new InetSocketAddress(port));
		} catch (IOException e) {
			System.err.println("PDT daemon cannot listen on port " + port + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		ServerSocketChannel serverChannel = fServerChannel;
		fDaemonThread = new Thread(() -> listen(serverChannel), "PDT daemon"); //$NON-NLS-1$
		fDaemonThread.start();
	}

	/**
	 * Returns once the daemon thread has ended, so that the port is free again.
	 */
	public void deactivate() {
		if (fServerChannel != null) {
			try {
				fServerChannel.close();
				fDaemonThread.join();
			} catch (IOException | InterruptedException e) {}
			fServerChannel = null;
		}
	}

	int getDaemonPort() {
		ServerSocketChannel serverChannel = fServerChannel;
		return serverChannel == null ? -1 : serverChannel.socket().getLocalPort();
	}

	/**
	 * Accepts targets until deactivate() closes the server channel.
	 */
	private void listen(ServerSocketChannel serverChannel) {
		try {
			while (true) {
				SocketChannel targetChannel = serverChannel.accept();
				new Thread(() -> serveTarget(targetChannel), "PDT target").start(); //$NON-NLS-1$
			}
		} catch (IOException e) {}
	}

	/**
	 * Reads the target's handshake, opens its session and relays it until the target ends.
	 */
	private void serveTarget(SocketChannel targetChannel) {
		try {
			DaemonProtocolInfo info = new DaemonProtocolInfo(targetChannel);
			IDebugSession session = TeamDebugTools.getDebugSessionManager().createDebugSession(info.getDaemonArgument("qteamuser"), //$NON-NLS-1$
					"com.ibm.debug.pdt", new EDebugAttribute[0]); //$NON-NLS-1$
			PDTDebugConnection connection = (PDTDebugConnection) session.getConnections()[0];
			targetChannel.configureBlocking(false);
			connection.setupInitialConnection(targetChannel, info);
			// On failure the setup has closed the target channel and removed the session.
			if (targetChannel.isOpen()) {
				connection.readFromSelector();
			}
		} catch (IOException | TeamRepositoryException e) {
			try {
				targetChannel.close();
			} catch (IOException e2) {}
		}
	}
}
