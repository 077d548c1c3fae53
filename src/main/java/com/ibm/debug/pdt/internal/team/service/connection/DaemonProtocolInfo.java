package com.ibm.debug.pdt.internal.team.service.connection;

import com.ibm.debug.team.model.EDebugAttribute;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The daemon handshake: named string arguments, in order. On the wire a 4-byte big-endian
 * length N, then N bytes of UTF-8 text holding one "name=value" line per argument.
 */
public class DaemonProtocolInfo {

	private final Map<String, String> fArguments = new LinkedHashMap<String, String>();

	/**
	 * Reads exactly the handshake from a blocking channel; the bytes after it are left unread.
	 */
	public DaemonProtocolInfo(SocketChannel channel) throws IOException {
		DataInputStream input = new DataInputStream(channel.socket().getInputStream());
		byte[] text = new byte[input.readInt()];
		input.readFully(text);
		for (String line : new String(text, StandardCharsets.UTF_8).split("\n")) { //$NON-NLS-1$
			int separator = line.indexOf('=');
			if (separator > 0) {
				fArguments.put(line.substring(0, separator), line.substring(separator + 1));
			}
		}
	}

	/**
	 * @return The argument's value, or null when it is absent.
	 */
	public String getDaemonArgument(String name) {
		return fArguments.get(name);
	}

	/**
	 * Adds each attribute as an argument, replacing one of the same name.
	 */
	public void addDaemonArguments(EDebugAttribute[] attributes) {
		for (EDebugAttribute attribute : attributes) {
			fArguments.put(attribute.getKey(), attribute.getValue());
		}
	}

	/**
	 * @return The handshake in its wire form, ready to write.
	 */
	public ByteBuffer getDaemonInfo() {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> argument : fArguments.entrySet()) {
			text.append(argument.getKey()).append('=').append(argument.getValue()).append('\n');
		}
		byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
		ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES + bytes.length);
		buffer.putInt(bytes.length).put(bytes).flip();
		return buffer;
	}
}
