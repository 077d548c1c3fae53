/*
 * Relays bytes in both directions between a debug target socket and a client daemon socket, using
 * one selector on one thread. setupInitialConnection must run first: it stores the protocol info,
 * opens the selector, registers the target and allocates one buffer per direction, then connects
 * to the client. readFromSelector then loops on that thread. A read into one direction's buffer
 * turns on write interest for the peer channel, and a write that drains the buffer turns it off
 * again. connectWithClient and closeClientConnection may run on other threads, so they queue
 * SocketChange requests under the fPendingChanges lock and wake the selector rather than touching
 * its registrations directly.
 */
package com.ibm.debug.pdt.internal.team.service.connection;

import com.ibm.debug.pdt.internal.team.service.Messages;
import com.ibm.debug.pdt.internal.team.service.PDTTeamDebugServiceUtils;
import com.ibm.debug.team.common.service.ITeamDebugService;
import com.ibm.debug.team.model.EDebugAttribute;
import com.ibm.debug.team.model.EUser;
import com.ibm.debug.team.model.ModelFactory;
import com.ibm.debug.team.service.internal.sessions.AbstractDebugConnection;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.emf.common.util.EList;

/**
 * Pipes traffic between the debug target and the client's daemon.
 */
public class PDTDebugConnection extends AbstractDebugConnection {

	/**
	 * Results of write(). WRITE_INCOMPLETE leaves the key's interest ops unchanged, so the
	 * selector reports the channel as writable again and the rest is sent later.
	 */
	private static final int WRITE_COMPLETE = 0;
	private static final int WRITE_INCOMPLETE = 1;
	private static final int WRITE_ERROR = 2;
	/**
	 * Capacity of each direction's buffer. When a buffer is full, further reads into it return 0
	 * until a write drains it.
	 */
	private static final int SND_RCV_BUFFER_SIZE = 32767;
	private Selector fSelector;
	private SocketChannel fTargetChannel;
	private SocketChannel fClientChannel;
	/**
	 * Both buffers stay in fill mode between calls; write() flips them for draining and then
	 * clears or compacts them back.
	 */
	private ByteBuffer fTargetToClientByteBuffer;
	private ByteBuffer fClientToTargetByteBuffer;
	private boolean fDisposed = false;
	private DaemonProtocolInfo fDaemonProtocolInfo;
	/**
	 * Guarded by its own monitor. Only the selector thread drains it and applies the changes.
	 */
	private ArrayList<SocketChange> fPendingChanges = new ArrayList<SocketChange>();
	
	/**
	 * Constructor.
	 */
	public PDTDebugConnection() {}
	
	/**
	 * Any TeamRepositoryException or IOException during setup closes the whole connection through
	 * cleanExit instead of propagating.
	 */
	public void setupInitialConnection(SocketChannel targetChannel, DaemonProtocolInfo daemonProtocolInfo) {
		try {
			fDaemonProtocolInfo = daemonProtocolInfo;
			EDebugAttribute[] attributes = new EDebugAttribute[1];
			attributes[0] = ModelFactory.eINSTANCE.createEDebugAttribute();
			attributes[0].setKey("com.ibm.debug.team.client.ui.debugSessionId"); //$NON-NLS-1$
			// Passes the session id to the daemon as one of its arguments.
			attributes[0].setValue(getEDebugConnection().getDebugSessionId());
			fDaemonProtocolInfo.addDaemonArguments(attributes);
			fSelector = Selector.open();
			fTargetChannel = targetChannel;
			fTargetChannel.register(fSelector, SelectionKey.OP_READ);
			fTargetToClientByteBuffer = ByteBuffer.allocate(SND_RCV_BUFFER_SIZE);
			fClientToTargetByteBuffer = ByteBuffer.allocate(SND_RCV_BUFFER_SIZE);
			// Connects using the "qteamuser" daemon argument as the user id, with no extra
			// attributes.
			connectWithClient(fDaemonProtocolInfo.getDaemonArgument("qteamuser"), new EDebugAttribute[0]); //$NON-NLS-1$
		} catch (TeamRepositoryException e) {
			cleanExit();
		} catch (IOException e) {
			cleanExit();
		}
	}
	
	/**
	 * Left empty because the target channel is supplied to setupInitialConnection.
	 */
	protected void doConnectWithTarget() throws TeamRepositoryException {}

	/**
	 * Runs until the selector is closed, the target reaches end of stream or a write to the target
	 * fails. Each of these ends in cleanExit. An IOException also closes the connection and is
	 * rethrown wrapped.
	 */
	public void readFromSelector() throws TeamRepositoryException {
		try {
			while (true) {
				// Apply client socket changes requested from other threads
				synchronized(fPendingChanges) {
					// Queued changes are applied before select so that a newly registered client
					// takes part in this round.
					if (!fPendingChanges.isEmpty()) {
						Iterator<SocketChange> iter = fPendingChanges.iterator();
						while(iter.hasNext()) {
							SocketChange change = iter.next();
							// Removing each entry as it is handled drains the queue, so no change
							// is applied twice.
							iter.remove();
							switch (change.getType()) {
							case SocketChange.REGISTER_CLIENT:
								fClientChannel = change.getSocketChannel();
								// Target bytes buffered while no client was attached are written first.
								fClientChannel.register(fSelector, fTargetToClientByteBuffer.position() > 0
										? SelectionKey.OP_READ | SelectionKey.OP_WRITE : SelectionKey.OP_READ);
								break;
							case SocketChange.DEREGISTER_CLIENT:
								if (fClientChannel != null) {
									// Closing the channel cancels its key with this selector.
									fClientChannel.close();
									fClientChannel = null;
								}
								break;
							}
						}
					}
				}
				// Blocks until a key is ready or until wakeup is called by connectWithClient or
				// closeClientConnection. Closing the selector from close() also ends the wait.
				fSelector.select();
				if (!fSelector.isOpen()) {
					// cleanExit does nothing here if close() already ran, because fDisposed is
					// set.
					cleanExit();
					break;
				}
				Iterator<SelectionKey> iter = fSelector.selectedKeys().iterator();
				while (iter.hasNext()) {
					SelectionKey selKey = iter.next();
					// Selected keys are not removed by the selector itself; without this the same
					// key would be handled again on the next pass.
					iter.remove();
					if (!selKey.isValid()) {
						continue;
					}
					SocketChannel selectedChannel = (SocketChannel) selKey.channel();
					if (selKey.isReadable()) {
						if (selectedChannel == fClientChannel) {
							// A read of 0 bytes still turns on target write interest. write() then
							// flips an empty buffer and reports WRITE_COMPLETE, which turns the
							// interest off again.
							int bytesRead = read(fClientChannel, fClientToTargetByteBuffer);
							if (bytesRead >= 0) {
								SelectionKey key = fTargetChannel.keyFor(fSelector);
								if (key != null) {
									key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
								}
							} else {
								// Client end of stream detaches only the client. The target stays
								// open, and its output keeps accumulating in the buffer until a
								// new client registers.
								fClientChannel.close();
								fClientChannel = null;
							}
						} else {
							// Any selected channel that is not the client is treated as the
							// target.
							int bytesRead = read(fTargetChannel, fTargetToClientByteBuffer);
							if (bytesRead >= 0) {
								if (fClientChannel != null) {
									SelectionKey key = fClientChannel.keyFor(fSelector);
									if (key != null) {
										key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
									}
								}
							} else {
								// Target end of stream or a read error ends the whole connection.
								cleanExit();
								return;
							}
						}
					}
					// A key can be readable and writable at once; a read that closed its channel
					// cancels the key.
					if (selKey.isValid() && selKey.isWritable()) {
						if (selectedChannel == fClientChannel) {
							int writeStatus = write(fClientChannel, fTargetToClientByteBuffer);
							switch (writeStatus) {
							case WRITE_COMPLETE:
								SelectionKey key = fClientChannel.keyFor(fSelector);
								// Dropping OP_WRITE once the buffer is drained keeps select from
								// returning at once for a socket that is always writable.
								key.interestOps(SelectionKey.OP_READ);
								break;
							case WRITE_ERROR:
								fClientChannel.close();
								fClientChannel = null;
								break;
							}
						} else {
							int writeStatus = write(fTargetChannel, fClientToTargetByteBuffer);
							switch (writeStatus) {
							case WRITE_COMPLETE:
								SelectionKey key = fTargetChannel.keyFor(fSelector);
								key.interestOps(SelectionKey.OP_READ);
								break;
							case WRITE_ERROR:
								cleanExit();
								return;
							}

						}
					}
				}
			}
		} catch (IOException e) {
			cleanExit();
			throw new TeamRepositoryException("Unexpected exception occurred within PDT Debug connection", e); //$NON-NLS-1$
		}
	}
	
	/**
	 * An IOException is reported as -1, so callers treat a failed read the same as end of stream.
	 */
	private int read(SocketChannel readingChannel, ByteBuffer buffer) {
		try {
			return readingChannel.read(buffer);
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * Example: after reading 100 bytes the position is 100. The flip gives position 0 and limit
	 * 100. If 60 bytes are written, 40 remain, and compact moves them to the front with position
	 * 40, so later reads append after them.
	 */
	private int write(SocketChannel writingChannel, ByteBuffer buffer) {
		buffer.flip();
		try {
			writingChannel.write(buffer);
		} catch (IOException e) {
			return WRITE_ERROR;
		}
		if (!buffer.hasRemaining()) {
			buffer.clear();
			return WRITE_COMPLETE;
		}
		buffer.compact();
		return WRITE_INCOMPLETE;
	}

	@Override
	public EDebugAttribute[] connectWithClient(String userId, EDebugAttribute[] attributes) throws TeamRepositoryException {
		// Refuses when a client is already attached; the field is set only once the selector
		// thread applies REGISTER_CLIENT.
		if (fClientChannel != null) {
			throw new TeamRepositoryException(Messages.getClientString("DebugServiceMessages.connectionRefused")); //$NON-NLS-1$
		}
		ITeamDebugService service = (ITeamDebugService) PDTTeamDebugServiceUtils.getServiceContext().getService(ITeamDebugService.class);
		EUser user = service.getUser(userId);
		if (user == null) {
			throw new TeamRepositoryException(Messages.getClientString("PDTDebugConnection.0")); //$NON-NLS-1$
		}

		String[] hostsToTry;
		EList<String> hosts = user.getHosts();
		synchronized(hosts) {
			// Copies the list under its lock so the slow connect attempts below run without
			// holding it.
			hostsToTry = hosts.toArray(new String[0]);
		}

		// Every host is tried on the same daemon port.
		int daemonPort = user.getDaemonPort();
		SocketChannel newClientChannel = null;
		String hostToConnect = null;
		// Stops at the first host that connects. If every host fails, newClientChannel is the
		// last, closed attempt; an empty host list leaves it null.
		for (int i=0; i<hostsToTry.length; i++) {
			try {
				newClientChannel = SocketChannel.open();
				newClientChannel.configureBlocking(true);
				// Uses a 10000 ms timeout for connecting; the socket timeout is reset to 0 after
				// the daemon info is sent.
				newClientChannel.socket().setSoTimeout(10000);
				hostToConnect = hostsToTry[i];
				InetAddress addr = InetAddress.getByName(hostToConnect);
				newClientChannel.socket().connect(new InetSocketAddress(addr, daemonPort), 10000);
				if (newClientChannel.isConnected()) {
					break;
				}
			} catch (IOException e) {
				// Connection failed, close this attempt and go ahead and try the next entry
				try {
					if (newClientChannel != null) {
						newClientChannel.close();
					}
				} catch (IOException e2) {}
			}
		}
		if (newClientChannel != null) {
			if (!newClientChannel.isConnected()){
				throw new TeamRepositoryException(Messages.getClientString("PDTDebugConnection.1")); //$NON-NLS-1$
			}
			// Update the hosts so the last valid one is first in the list
			synchronized(hosts) {
				// Example: with hosts [a, b, c] and a connection to c, the list becomes [c, a, b].
				if (hostToConnect != null && hosts.size() > 0) {
					// Only remove and re-add if the entry moves to the front of the list as this change will have to be saved.
					if (!hosts.get(0).equals(hostToConnect)) {
						hosts.remove(hostToConnect);
						hosts.add(0, hostToConnect);
					}
				}
			}
			
			// Extra attributes are merged into the protocol info before the daemon info is
			// written.
			if (attributes.length > 0) {
				fDaemonProtocolInfo.addDaemonArguments(attributes);
			}
			try {
				// Written while still in blocking mode, so the whole buffer is sent before the
				// channel turns non-blocking for selector use.
				newClientChannel.write(fDaemonProtocolInfo.getDaemonInfo());
				newClientChannel.socket().setSoTimeout(0);
				newClientChannel.configureBlocking(false);
			} catch (IOException e) {
				try {
					newClientChannel.close();
				} catch (IOException e2) {}
				throw new TeamRepositoryException(Messages.getClientString("PDTDebugConnection.2"), e); //$NON-NLS-1$
			}
			
			// Registration is left to the selector thread because SelectableChannel.register
			// blocks while another thread is inside select on the same selector.
			synchronized(fPendingChanges) {
				fPendingChanges.add(new SocketChange(newClientChannel, SocketChange.REGISTER_CLIENT));
			}
			fSelector.wakeup();
		} else {
			throw new TeamRepositoryException(Messages.getClientString("PDTDebugConnection.0")); //$NON-NLS-1$
		}
		// On success the result is always an empty array.
		return new EDebugAttribute[0];
	}

	@Override
	public void closeClientConnection(String userId) throws TeamRepositoryException {
		if (fClientChannel != null) {
			synchronized(fPendingChanges) {
				fPendingChanges.add(new SocketChange(fClientChannel, SocketChange.DEREGISTER_CLIENT));
			}
			fSelector.wakeup();
		}
	}

	/**
	 * True only while the selector thread has a registered client channel.
	 */
	public boolean isConnectedToClient() {
		if (fClientChannel != null) {
			return true;
		}
		return false;
	}

	@Override
	public void close() throws Exception {
		if (!fDisposed) {
			fDisposed = true;
			if (fClientChannel != null) {
				fClientChannel.close();
				fClientChannel = null;
			}
			if (fTargetChannel != null) {
				fTargetChannel.close();
				fTargetChannel = null;
			}
			fSelector.close();
			super.close();
		}
	}
	
	/**
	 * Swallows any exception from close() so that error paths can shut down without masking their
	 * own outcome.
	 */
	private void cleanExit() {
		try {
			close();
		} catch (Exception e) {}
	}
}
