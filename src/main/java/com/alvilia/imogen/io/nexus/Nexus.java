package com.alvilia.imogen.io.nexus;

import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.io.IoUtils;
import com.alvilia.imogen.d.a.socketstate.ChannelStateMachine;
import com.alvilia.imogen.utils.Platform;
import com.alvilia.imogen.utils.SafeThread;
import com.alvilia.imogen.utils.CrashReporter;
import com.alvilia.imogen.utils.Task;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.AbstractQueue;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

/**
 * A multiplexed, non-blocking I/O manager thread.
 *
 * A Nexus provides a single thread that acts in response to state machine
 * I/O notifications from non-blocking channels registered with it, and
 * processes queued tasks. Channel closure must happen on the Nexus thread.
 */
public final class Nexus implements Task
{
	/**
	 * Singleton instance of Nexus.
	 */
	private static final Nexus instance = new Nexus();

	
	/** The thread that executes the Nexus code */
	private Thread thread;

	/**
	 * Package-private so the task classes can register and deregister. They do so only from the
	 * Nexus thread.
	 */
	Selector selector;

	
	/** Maintain strong references for registered keys and their channels */
	Map attachments;

	
	/** The queue of incoming tasks */
	private AbstractQueue queue;


	/**
	 * Each instance, the singleton included, opens its own selector and starts its own daemon loop
	 * thread.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Nexus() {
		try {
			this.attachments = Collections.synchronizedMap(new HashMap());
			this.queue = new ConcurrentLinkedQueue();
			this.selector = Selector.open();

			this.thread = new SafeThread(this);
			this.thread.setName("Nexus");
			this.thread.setDaemon(true);
			this.thread.start();
		}
		catch (IOException ex) {
			throw new BuildException(ex);
		}
	}


	@Override
	public final void run2() {
		// select() returns the number of updated keys. With -1 on Linux, a select returning 0 with
		// an empty queue selects again. Elsewhere a 0 return exits to the outer loop.
		final int selectThreshold = Platform.isLinux() ? -1 : 0;

		ChannelStateMachine machine = null;

		while (true) {
			try 	{
				// The queue is checked before every select, and enqueue's wakeup covers a task
				// added while select blocks.
				while (this.queue.isEmpty() && (this.selector.select() > selectThreshold)) 	{
					Set selectedKeys = this.selector.selectedKeys();

					Iterator iterator = selectedKeys.iterator();
					while (iterator.hasNext()) 	{
						SelectionKey key = (SelectionKey) iterator.next();
						// The selector never clears its selected set, so a key left in it would be
						// reported again.
						iterator.remove();

						try 	{
							// Readable is tested first, so a key ready for both gets only
							// onReadable this round.
							if (key.isReadable()) 	{
								machine = (ChannelStateMachine) key.attachment();
								machine.onReadable(key);
							}
							else if (key.isWritable()) 	{
								machine = (ChannelStateMachine) key.attachment();
								machine.onWritable(key);
							}
							else if (key.isAcceptable()) 	{
								SocketChannel channel = null;
								
								try 	{
									channel = ((ServerSocketChannel) key.channel()).accept();

									ChannelAcceptor acceptor = (ChannelAcceptor) key.attachment();
									acceptor.accept(channel);
								}
								catch (IOException ex) {
									IoUtils.closeQuietly(channel);
								}
								catch (RuntimeException ex) {
									IoUtils.closeQuietly(channel);
									CrashReporter.reportError(ex, null);
									ex.printStackTrace(System.err);
								}
							}
							else {
								throw new BuildException("Invalid key state (neither readable, writable or acceptable)");
							}
						}
						catch (CancelledKeyException ex) {
							// Key was cancelled meanwhile; skip it
						}
						catch (Throwable error) {
							// One failing channel is closed and reported without stopping the
							// loop. On this thread cancel closes the key directly.
							cancel(key);
							CrashReporter.reportError(error, null);
							error.printStackTrace(System.err);
						}
					}
				}
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}

			// One task runs per pass, in FIFO order, before selection resumes.
			if (!this.queue.isEmpty()) 	{
				Runnable task = (Runnable) this.queue.remove();
				try 	{
					task.run();
				}
				catch (Throwable ex)	{
					ex.printStackTrace();
					System.out.println("... whilst processing " + task);
				}
			}
		}
	}


	public final void enqueue(Runnable task) {
		this.queue.add(task);
		// Makes a blocked select return so the loop sees the new task.
		this.selector.wakeup();
	}


	public static Nexus getInstance() {
		return instance;
	}


	/**
	 * Registers a non-blocking SocketChannel with the Nexus.
	 * 
	 * @param channel The non-blocking SocketChannel.
	 * @param stateMachine The ChannelStateMachine that will be notified when
	 *                     interest ops are ready.
	 * @param mode The initial InterestMode for the channel.
	 */
	public final void registerChannel(SocketChannel channel, ChannelStateMachine stateMachine, InterestMode mode) {
		// A blocking channel would make register throw IllegalBlockingModeException on the Nexus
		// thread, so it is rejected here.
		if (channel.isBlocking()) {
			throw new BuildException("Channel not non-blocking");
		}
		
		enqueue(new RegisterChannelTask(this, channel, mode, stateMachine));
	}


	/**
	 * Unregisters a previously registered ChannelStateMachine.
	 * 
	 * @param stateMachine The channel state machine.
	 */
	public final void unregister(ChannelStateMachine stateMachine) {
		enqueue(new UnregisterTask(this, stateMachine));
	}


	/**
	 * Registers a connection acceptor. This is used to accept connections on a
	 * ServerSocket in conjunction with the Nexus.
	 * 
	 * @param channel The server socket that is managed.
	 * @param acceptor The acceptor that will be called when a new connection
	 *                 needs to be answered.
	 */
	public final void registerAcceptor(ServerSocketChannel channel, ChannelAcceptor acceptor) {
		if (channel.isBlocking()) {
			throw new BuildException("Channel not non-blocking");
		}
		
		enqueue(new AcceptRegistrationTask(this, channel, acceptor));
	}


	/**
	 * Closes and cancels the key and its registered channel.
	 */
	public final void cancel(SelectionKey key) {
		// On the Nexus thread the key closes now. Elsewhere it closes when the queued task runs.
		if (isNexusThread()) {
			closeKey(key);
		}
		else {
			enqueue(new CloseKeyTask(this, key));
		}
	}


	/**
	 * Forgets a previously registered key.
	 */
	private void forget(SelectionKey key) {
		this.attachments.remove(key);
	}


	/**
	 * Sets a new InterestMode for a SelectionKey.
	 * 
	 * @param key The active key.
	 * @param mode The new interest mode for the key.
	 */
	public final void setInterestMode(SelectionKey key, InterestMode mode) {
		if (key == null) {
			throw new NullPointerException();
		}
		if (mode == null) {
			throw new NullPointerException();
		}

		enqueue(new InterestOpsTask(this, key, mode));
	}


	public final boolean isNexusThread() {
		if (Thread.currentThread() == this.thread) {
			return true;
		}
		return false;
	}


	/**
	 * Blocks until the runnable and every task queued before it have run. On the Nexus thread it
	 * would wait on a semaphore only that thread can release.
	 */
	public final void invokeAndWait(Runnable runnable) {
		if (isNexusThread()) {
			throw new BuildException("Syncing on Nexus thread causes deadlock");
		}
		
		enqueue(runnable);

		// Zero permits, so the acquire blocks until SyncPointTask releases one.
		Semaphore semaphore = new Semaphore(0);
		enqueue(new SyncPointTask(this, semaphore));
		semaphore.acquireUninterruptibly();
	}


	/**
	 * Closes a key and its associated channel. This method must be called on
	 * the Nexus thread.
	 * 
	 * @param key A valid, non-closed key.
	 */
	final void closeKey(SelectionKey key) {
		// Other threads must use cancel, which queues this call.
		if (!isNexusThread()) {
			throw new BuildException("Closing keys on non-Nexus threads causes I/O problems");
		}

		forget(key);
		SelectableChannel ch = key.channel();
		key.cancel();
		
		try 	{
			// A close failure is ignored because the key is already cancelled and forgotten.
			ch.close();
		}
		catch (IOException ex) {
		}
	}

}
