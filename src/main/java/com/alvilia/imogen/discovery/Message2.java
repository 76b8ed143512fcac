package com.alvilia.imogen.discovery;

import com.alvilia.imogen.error.BuildException;

import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * A datagram message encoded as its kind, a sequence number and a body,
 * separated by newlines.
 */
public class Message2
{
	/** Creates a message; its encoded length must not exceed 32768 bytes. */
	protected Message2(int kind, int sequence, String body)
	{
		this.kind				= kind;
		this.sequence		= sequence;
		this.body 			= body;

		// The length counts bytes in the platform default charset, not characters.
		final int length	= this.encode().getBytes().length;
		
		if (length > 32768)
			throw new BuildException("Max message length exceeded (" + length + ">" + 32768 + ")");
	}

	/** Parses a received packet, expecting the given kind of message, and notes
	 * whether it came from this machine. */
	protected Message2(final int expectedKind, DatagramPacket packet)
	{
		this.sender		= packet.getAddress();
		// Here valid means sent from this machine, not well formed.
		this.valid		= Network.isLocalPacket(packet);
		// Decodes only packet.getLength() bytes, since the shared receive buffer may still hold
		// older, longer data.
		parse(expectedKind, new String(packet.getData(), 0, packet.getLength()));

		if (encode().getBytes().length > 32768)
			throw new BuildException("Max message length exceeded!");
	}

	/** Parses the given text as a message of the expected kind from the given sender, and
	 * notes whether the sender is this machine. */
	protected Message2(final int expectedKind, InetAddress sender, String data)
	{
		this.sender		= sender;
		this.valid		= Network.isLocalAddress(sender);
		parse(expectedKind, data);

		if (encode().getBytes().length > 32768)
			throw new BuildException("Max message length exceeded!");
	}

	/** Parses kind, sequence and body; sets the sequence to -1 if the text is
	 * malformed or of another kind. */
	private void parse(final int expectedKind, final String line)
	{
		// Only the first two newlines split the text, so the body may itself contain newlines.
		int firstBreak = line.indexOf("\n");
		if (firstBreak == -1)
		{
			sequence	= -1;
			return;
		}

		String kindText	= line.substring(0, firstBreak);
		String tail		= line.substring(firstBreak + 1);
		int secondBreak					= tail.indexOf("\n");
		if (secondBreak == -1)
		{
			sequence	= -1;
			return;
		}

		try
		{
			int parsedKind	= Integer.parseInt(kindText);
			// Any other kind marks the message with sequence -1, leaving kind and body unset.
			if (parsedKind != expectedKind)
			{
				sequence	= -1;
				return;
			}

			kind	= parsedKind;

			sequence			= Integer.parseInt(tail.substring(0, secondBreak));
			this.body	= tail.substring(secondBreak + 1);
		}
		catch (NumberFormatException e)
		{
			sequence	= -1;
			return;
		}
	}

	public final String encode()
	{
		// The layout is kind, newline, sequence, newline, body; kind 4104, sequence 7 and body x
		// give "4104\n7\nx".
		final StringBuilder b	= new StringBuilder(256);
		b.append(kind).append("\n");
		b.append(sequence).append("\n");
		b.append(body);
		return b.toString();
	}

	/** True if the message came from this machine. */
	public boolean valid;

	/** Sequence number of the message; -1 if the message could not be parsed. */
	public int sequence;
	
	public String body;

	public String toString()
	{
		StringBuilder b	= new StringBuilder(256);
		b.append('\'');
		b.append(kind).append('.');
		b.append(sequence).append(',');
		b.append(body);
		b.append('\'');
		return b.toString();
	}

	/** The address the message was received from. */
	private InetAddress sender;

	/** Kind of the message, checked when parsing. */
	public int kind;

	public final InetAddress getSender()
	{
		return sender;
	}
}
