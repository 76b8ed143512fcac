/*
 * Holds an immutable, serializable message with a sender, an address and a body. toString prints
 * them as "Message2[from=...,body=...,address=...]".
 */
package com.alvilia.imogen.slave;

import java.io.Serializable;
import java.net.InetAddress;

public final class Message2 implements Serializable {

	/**
	 * Fixed so that serialized messages still match the class after it is recompiled.
	 */
	private static final long serialVersionUID = 4539373557850818725L;

	private final InetAddress address;
	private final String body;
	private final String from;

	public Message2(String from, InetAddress address, String body) {
		this.body =body;
		this.from = from;
		this.address = address;
	}

	public final InetAddress getAddress() {
		return address;
	}

	public final String getBody() {
		return body;
	}

	public final String getFrom() {
		return from;
	}

	public final String toString() {
		StringBuilder s;

		s = new StringBuilder(64);

		s.append(this.getClass().getSimpleName());
		s.append('[');
		s.append("from=").append(from);
		s.append(",body=").append(body);
		s.append(",address=").append(address);
		s.append(']');

		return(s.toString());
	}
}
