/*
 * Drives a socket channel through a stack of protocol states on the nexus thread. The top state is
 * the active one, and its interest mode decides how the channel is registered. Selector events
 * arrive at onReadable or onWritable, which pass one shared buffer to the top state's read or
 * write until it reports done and is popped. A state's enter and exit may push follow-on states.
 * setMode and register keep the selection key in step with the top state's mode, even when the
 * mode changes before registration has delivered a key. Any failure cancels the key and ends in
 * onError.
 */
package com.alvilia.imogen.d.a.socketstate;

import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.io.IoUtils;
import com.alvilia.imogen.io.nexus.InterestMode;
import com.alvilia.imogen.io.nexus.Nexus;
import com.alvilia.util.XmlLineList;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.util.ConcurrentModificationException;
import java.util.Stack;

public abstract class ChannelStateMachine {

  private SocketChannel channel;
  private SelectionKey key;
  /**
   * Stack of State objects. The top is the active state, and a finished state's exit may push its
   * successor.
   */
  private Stack stack;
  private ByteBuffer buffer;
  /**
   * Interest mode of the top state. It is null until the first push, and volatile because
   * pushState and isBlocked may read it off the nexus thread.
   */
  private volatile InterestMode mode;
  /**
   * Last state an event handler ran. It is used to spot a change for onStateChanged and a repeated
   * start.
   */
  private State state;
  private ChannelPhase phase;
  private XmlLineList log;
  private boolean debug;

  protected ChannelStateMachine(SocketChannel channel, int bufferSize) {
    this(channel, bufferSize, false);
  }

  private ChannelStateMachine(SocketChannel channel, int bufferSize,
      boolean debug) {

    this.channel = channel;

    this.debug = false;

    if (bufferSize < 16) {
      throw new IllegalArgumentException(
          "Buffer size cannot be smaller than 16");
    }

    this.buffer = IoUtils.allocateBuffer(bufferSize, true);

    // A null mode marks the channel as never registered, so the first setMode call registers it.
    this.mode = null;
    this.stack = new Stack();
    this.phase = ChannelPhase.Unopened;

  }

  /**
   * Pushes the first state on the nexus thread, directly when already there and otherwise through
   * StartRunnable, waiting until it has run. The call is rejected once an event has recorded a
   * current state.
   */
  public final void start(State state) {

    if (this.state != null)
      fail("State machine already started");

    Nexus nexus = Nexus.getInstance();

    if (nexus.isNexusThread()) {
      pushState(state);
    } else {
      nexus.invokeAndWait(new StartRunnable(this, state));
    }

  }

  public final void onReadable(SelectionKey key) {

    State owner, next;
    boolean finished;

    try {

      finished = false;

      // Runs states back to back within one event while each finishes and the machine stays in
      // reading mode. A state that needs more data returns false, and the loop then waits for the
      // next readable event.
      do {

        if (stack.isEmpty())
          fail("No state defined");

        owner = this.state;
        next = (State) stack.peek();

        if (next != owner) {

          this.state = next;

          onStateChanged(next);

        }

        try {

          if (next.getMode() != InterestMode.Reading)
            fail("Going to ask a non-reading state to read!");

          finished = next.read(
              this.buffer, (ReadableByteChannel) key.channel());

        } catch (BuildException ex) {

          // fail rethrows with context, so this BuildException lands in the Throwable handler
          // below.
          fail(ex + "\n" + "... last state was " + owner + "\n"
              + "... whilst " + this + " was reading");

        }

        if (finished) {

          // popState returns false when the new top state changed the mode, which also ends the
          // loop.
          finished = popState(next);

        }

      } while (finished && (this.mode == InterestMode.Reading));

    } catch (IOException ex) {

      if (debug) {
        System.err.println(this + ": " + ex);
      }

      Nexus.getInstance().cancel(key);
      // ClosedState's shared exception, matched by identity, is reported as a normal close with
      // null, the same as close().
      onError(ex == ClosedState.CLOSED_EXCEPTION ? null : ex);

    } catch (Throwable ex) {

      // Any other failure, including a BuildException from fail, cancels the key and reaches
      // onError wrapped in an IOException.
      ex.printStackTrace();

      Nexus.getInstance().cancel(key);
      onError(new IOException(ex));

    }

  }

  public final void onWritable(SelectionKey key) {

    State owner, next;
    boolean finished;

    // A writable event can still arrive after the mode has left writing. It is ignored unless the
    // key still asks for write readiness, which would mean the mode is out of sync.
    if (((State) stack.peek()).getMode() != InterestMode.Writing) {

      if ((key.interestOps() & InterestMode.Writing.getMask()) != 0) {

        fail("Told to write to "
            + this + " when in non-writing state" +
            " (" + stack.peek() + ") to write!");

      } else {

        return;

      }

    }

    try {

      finished = false;

      // Same loop as onReadable, for writing states. A partial write or a refill returns false and
      // waits for the next writable event.
      do {

        if (stack.isEmpty())
          fail("No state defined");

        owner = this.state;
        next = (State) stack.peek();

        if (next != owner) {

          this.state = next;

          onStateChanged(next);

        }

        try {

          if (next.getMode() != InterestMode.Writing)
            fail("Going to ask a non-writing state (" + next + ") to write!");

          finished = next.write(
              this.buffer, (WritableByteChannel) key.channel());

        } catch (BuildException ex) {

          fail(
              ex + "\n" + "... last state was " + owner + "\n"
                  + "... whilst " + this + " was writing");

        }

        if (finished) {

          finished = popState(next);

        }

      } while (finished && (this.mode == InterestMode.Writing));

    } catch (IOException ex) {

      if (debug) {
        System.err.println(this + ": " + ex);
      }

      Nexus.getInstance().cancel(key);
      onError(ex == ClosedState.CLOSED_EXCEPTION ? null : ex);

    } catch (Throwable ex) {

      ex.printStackTrace();

      Nexus.getInstance().cancel(key);
      onError(new IOException(ex));

    }

  }

  /**
   * Removes a finished state and runs its exit, which may push successors, then decides whether
   * the event loop may go on. It returns true only if the mode is the same before and after. A
   * reading state whose exit pushes another reading state returns true, while popping down to a
   * writing state switches the mode and returns false. Every state must leave a successor on the
   * stack.
   */
  private boolean popState(State state) {

    InterestMode mode;
    State newState;

    try {

      if (debug) {
        log(this + ": Popping state");
      }

      // Mode before the pop, compared afterwards because exit may change it through pushState.
      mode = this.mode;

      stack.pop();

      state.exit(this);

      if (stack.isEmpty()) {
        fail(
            "State '" +
                state + "' failed to push new state on " + this);
      }

      newState = (State) stack.peek();

      if (newState.getMode() != this.mode) {
        setMode(newState.getMode());
        return false;
      }

      return this.mode == mode;

    } finally {

      // Whatever path was taken, the recorded mode must match the top state's mode.
      if (!stack.isEmpty() && (this.mode != ((State) stack.peek()).getMode()))
        fail("Mode out of sync!");

    }

  }

  /**
   * Applies a mode change according to phase. The first change registers the channel. Changes made
   * before the key arrives are only recorded as Blocked, for register to apply. Later changes
   * update the key's interest directly.
   */
  private void setMode(InterestMode newMode) {

    if (debug) {
      log(this + ": mode: " + this.mode + " -> " + newMode);
    }

    if (this.mode == null) {
      this.phase = ChannelPhase.Opening;
      Nexus.getInstance().registerChannel(this.channel, this, newMode);
    } else if (this.phase == ChannelPhase.Opening || this.phase == ChannelPhase.Blocked) {
      this.mode = newMode;
      this.phase = ChannelPhase.Blocked;
    } else {
      Nexus.getInstance().setInterestMode(this.key, newMode);
    }

    this.mode = newMode;

  }

  /**
   * Hook called when an event handler finds a different state on top, before that state runs.
   */
  protected void onStateChanged(State newState) {
    if (debug) {
      log(this + ": state = " + newState.toString());
    }
  }

  /**
   * Hook for the end of the connection. The argument is null after close() or ClosedState,
   * otherwise the failure; when an event handler calls it, the key is already cancelled.
   */
  protected void onError(IOException ex) {
  }

  /**
   * Receives the selection key once registration completes and reconciles it with the phase. A
   * closed machine cancels it, and a Blocked one applies the mode recorded while waiting. Any
   * other phase means an unexpected key and fails.
   */
  public final void register(SelectionKey key) {
    switch (this.phase) {
      case Opening:
        this.key = key;
        this.phase = ChannelPhase.Opened;
        break;

      case Closed:
        key.cancel();
        break;

      case Blocked:
        this.key = key;
        this.phase = ChannelPhase.Opened;
        Nexus.getInstance().setInterestMode(key, this.mode);
        break;

      default:
        fail("Key set whilst " + this.phase);
        break;
    }
  }


  // Only allowed off the nexus thread before registration or while blocked.
  public final void pushState(State state) {

    InterestMode mode;
    State newState;

    try {

      if ((this.mode != null)
          && (this.mode != InterestMode.Blocked)
          && !Nexus.getInstance().isNexusThread()) {

        throw new ConcurrentModificationException();

      }

      // The state is pushed before enter so that states pushed by enter sit above it. The mode is
      // then taken from whatever ends on top; for ReadStringState that is its length reader.
      stack.push(state);
      state.enter(this);

      newState = (State) stack.peek();
      mode = newState.getMode();

      if (mode != this.mode)
        setMode(mode);

    } finally {

      if (!stack.isEmpty() && (this.mode != ((State) stack.peek()).getMode()))
        fail("Mode out of sync!");

    }

  }

  /**
   * Throws BuildException, adding the collected log lines when debug is set.
   */
  private void fail(String message) {
    if (debug) {
      throw new BuildException(message + "\nLog:\n" + log.join("\n"));
    } else {
      throw new BuildException(message);
    }
  }

  /**
   * Swaps the top state while blocked, on the nexus thread only. The removed state's exit is not
   * called, and pushState applies the new state's mode.
   */
  public final void replaceState(State state) {

    if (!Nexus.getInstance().isNexusThread())
      throw new ConcurrentModificationException();
    if (this.mode != InterestMode.Blocked)
      throw new IllegalStateException();
    stack.pop();
    pushState(state);

  }

  public final ByteBuffer getBuffer() {
    return buffer;
  }

  /**
   * The key is cancelled only once it exists. In Opening or Blocked, the Closed phase makes
   * register cancel the late key, and onError(null) then reports the close.
   */
  public final void close() {

    if (phase == ChannelPhase.Opened) {
      Nexus.getInstance().cancel(key);
    }

    phase = ChannelPhase.Closed;
    onError(null);

  }

  public abstract String describe();

  @Override
  public String toString() {

    if (stack.isEmpty())
      return describe();

    return describe() + " {" + stack.peek() + "}";

  }

  public final SelectionKey getKey() {
    return key;
  }

  public final AbstractSelectableChannel getChannel() {
    return channel;
  }

  public final boolean isBlocked() {

    if (this.mode == InterestMode.Blocked) {
      return true;
    }

    return false;

  }

  /**
   * Prints and keeps a line only in debug mode, so fail can append the log.
   */
  private void log(String line) {
    if (this.debug) {
      System.out.println(line);
      this.log.add(line);
    }
  }

}
