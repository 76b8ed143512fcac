/*
 * An immutable, serializable message that carries the sender's name, the sender's address and a
 * text body, with a readable toString.
 */
package com.alvilia.imogen.slave;

import java.io.Serializable;
import java.net.InetAddress;

public final class SlaveMessage implements Serializable
{
	/**
	 * A fixed value keeps serialized messages readable as long as the fields stay the same.
	 */
	private static final long serialVersionUID = 4539373557850818725L;
	private final String body;
	private final String from;
	private final InetAddress address;

	public SlaveMessage(String from, InetAddress address, String body)
	{
		super();
		this.body = body;
		this.from = from;
		this.address = address;
	}

	public final InetAddress getAddress()
	{
		return address;
	}

	public final String getBody()
	{
		return body;
	}

	public final String getFrom()
	{
		return from;
	}

	public final String toString()
	{
		final StringBuilder sb = new StringBuilder(64);
		sb.append(getClass().getSimpleName());
		sb.append('[');
		sb.append("from=").append(from);
		sb.append(",body=").append(body);
		sb.append(",address=").append(address);
		sb.append(']');
		return sb.toString();
	}
}
