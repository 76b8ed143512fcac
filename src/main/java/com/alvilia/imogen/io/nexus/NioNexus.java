/*
 * Runs one daemon selector thread that does all channel registration and event dispatch. register,
 * registerAcceptor, cancel and setInterest wrap their work in Runnable actions. post adds each
 * action to a concurrent FIFO queue and wakes the selector. The thread runs queued actions one per
 * loop pass before it selects again. Ready keys go to the StateMachine or SocketListener attached
 * at registration. awaitSync and runAndWait block a caller until everything posted before them has
 * run.
 */
package com.alvilia.imogen.io.nexus;

import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.channel.state.StateMachine;
import com.alvilia.imogen.utils.BugReporter;
import com.alvilia.imogen.utils.Callback;
import com.alvilia.imogen.utils.SafeThread;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.util.AbstractQueue;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

public final class NioNexus implements Callback {
  /**
   * Created when the class loads, which opens the selector and starts the thread. The constructor
   * is public, so other instances can also be made.
   */
  private static final NioNexus instance=new NioNexus();
  /**
   * Actions may be posted from any thread and are run in FIFO order by the nexus thread only.
   */
  private AbstractQueue pending;
  private Thread thread;
  /**
   * Package-visible so the registration actions can register with and flush this selector.
   */
  Selector selector;

  /**
   * The thread is a daemon, so it never keeps the JVM alive. A failure to open the selector is
   * rethrown as BuildException.
   */
  public NioNexus() {
    try {
      pending = new ConcurrentLinkedQueue();
      selector = Selector.open();
      thread = new SafeThread(this);
      thread.setName("Nexus");
      thread.setDaemon(true);
      thread.start();
      return;
    } catch (IOException e) {
      throw new BuildException(e);
    }
  }

  public final void fire() {
    while (true) {
      try {
        // Queued actions take priority over waiting on the selector
        if ((this.pending.isEmpty()) && 
          (this.selector.select() > 0)) {
          Set keys = this.selector.selectedKeys();
          Iterator it = keys.iterator();
          while (it.hasNext()) {
            SelectionKey key = (SelectionKey)it.next();
            // Keys must be removed from the selected set by hand. Otherwise the selector keeps
            // them there and they are handled again on the next pass.
            it.remove();
            try {
              // Readability is checked first. A key that is ready both ways gets only onReadable
              // this pass and shows up again as writable on a later select.
              if (key.isReadable()) {
                StateMachine connection = (StateMachine)key.attachment();
                connection.onReadable(key);
              } else if (key.isWritable()) {
                StateMachine connection = (StateMachine)key.attachment();
                connection.onWritable(key);
              } else if (key.isAcceptable()) {
                try {
                  ServerSocketChannel serverSocketChannel = (ServerSocketChannel)key.channel();
                  SocketChannel socket = serverSocketChannel.accept();
                  SocketListener listener = (SocketListener)key.attachment();
                  listener.onAccept(socket);
                }
                catch (IOException e) {
                }
              } else {
                System.err.println("Ooops");
              }
            } catch (CancelledKeyException e) {
            } catch (Throwable e) {
              BugReporter.report(e);
              e.printStackTrace(System.err);
            }
          }
          continue;
        }
      }
      catch (IOException e) {
        e.printStackTrace();
      }
      // Only one action runs per pass. A non-empty queue skips select next time, so queued actions
      // drain before any more keys are served. A failing action is printed along with its
      // toString.
      if (!this.pending.isEmpty()) {
        Runnable action = (Runnable)this.pending.remove();
        try {
          action.run();
        } catch (Throwable e) {
          e.printStackTrace();
          System.out.println("... whilst processing " + action);
        }
      }
    }
  }

  /**
   * wakeup makes a blocked select return, or makes the next select return at once, so the new
   * action is not held up.
   */
  public final void post(Runnable action) {
    pending.add(action);
    selector.wakeup();
  }

  public static NioNexus getInstance() {
    return instance;
  }

  /**
   * The blocking check runs on the caller's thread, so a blocking channel fails right away with
   * BuildException instead of failing inside the nexus thread.
   */
  public final void register(AbstractSelectableChannel channel, StateMachine connection, InterestMode mode) {
    if (channel.isBlocking())
      throw new BuildException("Channel not non-blocking");
    post(new ChannelRegistration(this, connection, channel, mode));
  }

  public final void cancel(StateMachine connection) {
    post(new CancelRegistration(this, connection));
  }

  public final void registerAcceptor(ServerSocketChannel channel, SocketListener listener) {
    if (channel.isBlocking())
      throw new BuildException("Channel not non-blocking");
    post(new AcceptRegistration(this, listener, channel));
  }

  /**
   * Runs on the calling thread. The key is cancelled before the channel is closed, and close
   * errors are ignored.
   */
  public static void closeKey(SelectionKey key) {
    SelectableChannel channel = key.channel();
    key.cancel();
    try {
      channel.close();
    }
    catch (IOException e)
    {
    }
  }

  /**
   * An invalid key is ignored here. A key that becomes invalid before the update runs makes
   * interestOps throw on the nexus thread, where the error is printed.
   */
  public final void setInterest(SelectionKey key, InterestMode mode) {
    if (key == null) throw new NullPointerException();
    if (mode == null) throw new NullPointerException();
    if (key.isValid())
      post(new InterestUpdate(this, key, mode));
  }

  public final boolean isNexusThread() {
    return Thread.currentThread() == thread;
  }

  /**
   * Because the queue is FIFO, the semaphore is released only after every action posted before
   * this call has run. Calling it on the nexus thread would block that thread forever, since it
   * would wait on itself.
   */
  public final void awaitSync() {
    Semaphore semaphore = new Semaphore(0);
    post(new SyncPoint(this, semaphore));
    semaphore.acquireUninterruptibly();
  }

  /**
   * Returns after action has run, since action is queued ahead of the sync point.
   */
  public final void runAndWait(Runnable action) {
    post(action);
    awaitSync();
  }
}
