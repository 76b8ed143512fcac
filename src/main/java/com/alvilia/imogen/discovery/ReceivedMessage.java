package com.alvilia.imogen.discovery;

import java.net.DatagramPacket;

/**
 * A message of kind 8192 that also keeps the packet it was received in and
 * an elapsed time in milliseconds.
 */
public final class ReceivedMessage extends Message2
{
	private DatagramPacket packet;

	public ReceivedMessage(int sequence, String body)
	{
		super(8192, sequence, body);
	}

	public ReceivedMessage(int sequence)
	{
		this(sequence, "");
	}

	public ReceivedMessage(DatagramPacket packet)
	{
		// Parsing accepts only kind 8192; any other kind leaves sequence at -1.
		super(8192, packet);
		this.packet = packet;
	}

	private int elapsed;

	/** Records the milliseconds elapsed since the given {@link System#nanoTime()} timestamp. */
  public void markElapsed(final long nanoTimestamp)
  {
    final long now = System.nanoTime();

    // Nanoseconds are converted to milliseconds with truncation: 2,999,999 ns gives 2 ms.
    elapsed = (int) ((now - nanoTimestamp) / 1000000);
  }

	/** Returns the underlying {@link DatagramPacket}. */
	public DatagramPacket getPacket()
	{
		return packet;
	}

	/** Returns the elapsed time in milliseconds. */
	public int getElapsed()
	{
		return elapsed;
	}
}
