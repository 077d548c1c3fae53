package com.ibm.debug.pdt.internal.team.service.connection;

import java.nio.channels.SocketChannel;

/**
 * Describes a change that needs to be made to sockets registered with the selector.
 */
public class SocketChange {

	/**
	 * Indicates that the client socket needs to be registered with the selector
	 */
	public static final int REGISTER_CLIENT = 1;
	
	/**
	 * Indicates that the client socket needs to be deregistered with the selector
	 */
	public static final int DEREGISTER_CLIENT = 2;
	
	/**
	 * Created on a caller thread and applied by the selector thread. For DEREGISTER_CLIENT the
	 * stored channel is not used: the current client channel is closed.
	 */
	private SocketChannel fSocketChannel;
	private int fType;
	
	/**
	 * @param socket The socket.
	 * @param type The type of change.
	 */
	public SocketChange(SocketChannel socket, int type) {
		fSocketChannel = socket;
		fType = type;
	}
	
	/**
	 * @return The socket.
	 */
	public SocketChannel getSocketChannel() {
		return fSocketChannel;
	}
	
	/**
	 * @return The type of change to be made.
	 */
	public int getType() {
		return fType;
	}
}
