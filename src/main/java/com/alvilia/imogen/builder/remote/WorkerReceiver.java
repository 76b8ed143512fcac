/*
 * Accepts incoming slave connections on a dedicated thread. The constructor starts a thread that
 * runs run2, which blocks in accept and hands each socket to acceptConnection until the server
 * channel closes. closeServer closes the channel through the base class and then waits for that
 * thread to end.
 */
package com.alvilia.imogen.builder.remote;

import com.alvilia.imogen.utils.SafeThread;
import com.alvilia.imogen.utils.Task;

import java.io.IOException;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.SocketChannel;

public final class WorkerReceiver extends SlaveListener implements Task
{
	WorkerReceiver(Recruiter recruiter) throws IOException
	{
		super(recruiter);
		this.thread = new SafeThread(this);
		this.thread.start();
		this.thread.setName("Worker Receiver");
	}

	@Override
	final void closeServer()
	{
		// Closing first makes a blocked accept fail with AsynchronousCloseException so that the
		// loop ends; joining before closing would block while accept waits.
		super.closeServer();
		if (this.thread != null)
		{
			try
			{
				this.thread.join();
			}
			catch (InterruptedException ex)
			{
				// An interrupted join is only printed, and closeServer returns without waiting any
				// longer.
				ex.printStackTrace();
			}
		}
	}

	@Override
	public final String toString()
	{
		return "WorkerReceiverBlocking";
	}

	public final void run2()
	{
		while (this.serverChannel.isOpen())
		{
			try
			{
				SocketChannel conn = this.serverChannel.accept();
				this.acceptConnection(conn);
			}
			catch (AsynchronousCloseException ace)
			{
				// the server channel was closed; the loop condition ends the loop
			}
			catch (IOException ioe)
			{
				// Other accept or hand-off errors are printed, and accepting goes on while the
				// channel is open.
				ioe.printStackTrace();
			}
		}
	}
	private SafeThread thread;
}
