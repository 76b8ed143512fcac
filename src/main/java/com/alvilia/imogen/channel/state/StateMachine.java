package com.alvilia.imogen.channel.state;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.WritableByteChannel;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.util.ConcurrentModificationException;
import java.util.Stack;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.io.nexus.InterestMode;
import com.alvilia.imogen.io.nexus.NioNexus;

/**
 * A NIO Selector based state machine.
 * <p>
 * It is constructed from a channel, which it will read from or write to, and keeps a stack of States.
 * The InterestMode of the State on top of the stack decides what the channel is registered for.
 * </p><p>
 * When a State's 'read' or 'write' returns 'true', it is popped from the stack and the next State
 * takes over.  There must always be at least one state left on the stack afterwards.
 * </p>
 * @internal
 */
public abstract class StateMachine {
    /**
     * The Channel this StateMachine is reading and writing from and to.
     */
    private AbstractSelectableChannel channel;
    
    /**
     * The SelectionKey related to the channel. Stored in order to change registered interests.
     */
    private SelectionKey key;

    /**
     * The current State of the object.
     */
    private State currentState;

    /**
     * The buffer on which most IO operations take place.
     */
    private ByteBuffer buffer;

    /**
     * Current InterestMode the state machine is interested in.
     */
    private InterestMode blockState;

    /**
     * Stack of States.
     */
    private Stack stateStack;

    /**
     * Current status of the channel's registration.  Used to implement closing of the channel.
     */
    private OpenStatus openState;

    /**
     * Constructor.
     *
     * @param channel The channel to read from / write to.
     * @param size The size of the buffer to allocate.
     */
    protected StateMachine(AbstractSelectableChannel channel, int size) {
        this.channel = channel;
        if (size < 16) {
            throw new IllegalArgumentException("Buffer size cannot be smaller than 16");
        }
        buffer = ByteBuffer.allocateDirect(size);
        if (buffer == null) {
            buffer = ByteBuffer.allocate(size);
        }
        blockState = null;
        stateStack = new Stack();
        openState = OpenStatus.Unopened;
    }

    /**
     * Asks the state machine to start reading/writing from/to a channel.
     *
     * This should always be the first method you call.
     *
     * @param state the first state to start reading/writing with.
     */
    public final void start(State state) {
        if(currentState != null) {
            throw new IllegalStateException("State machine already started");
        }
        else if (NioNexus.getInstance().isNexusThread())
            push(state);
        else
            NioNexus.getInstance().runAndWait(new StateStarter(this, state));
    }

    /**
     * Passes control to the state machine to read from its channel.
     *
     * @param key       The key from which data must be read.
     */
    public final void onReadable(SelectionKey key) {
        do {
            try {
                if (stateStack.isEmpty())
                    throw new IllegalStateException("No state defined");
                State state = (State) stateStack.peek();
                if (state != currentState) {
                    currentState = state;
                }
                boolean done = state.read(buffer, (ReadableByteChannel) key.channel());
                if (done)
                    done = finishState(state);
                if (!done)
                    return;
            } catch (IOException e) {
                NioNexus.closeKey(key);
                onError(e);
                return;
            } catch (Throwable t) {
                t.printStackTrace();
                NioNexus.closeKey(key);
                onError(new IOException(t));
                return;
            }
        } while (blockState != InterestMode.Blocked);
    }

    /**
     * Passes control to the state machine to write to its channel.
     *
     * @param key       The key to which data will be written.
     */
    public final void onWritable(SelectionKey key) {
        do {
            try {
                if (stateStack.isEmpty())
                    throw new IllegalStateException("No state defined");
                State state = (State) stateStack.peek();
                if (state != currentState) {
                    currentState = state;
                }
                boolean done = state.write(buffer, (WritableByteChannel) key.channel());
                if (done)
                    done = finishState(state);
                if (!done)
                    return;
            } catch (IOException e) {
                NioNexus.closeKey(key);
                onError(e);
                return;
            } catch (Throwable t) {
                t.printStackTrace();
                NioNexus.closeKey(key);
                onError(new IOException(t));
                return;
            }
        } while (blockState != InterestMode.Blocked);
    }

    private boolean finishState(State currentState) {
        InterestMode oldState = blockState;
        stateStack.pop();
        currentState.onExit(this);
        if (stateStack.isEmpty())
            throw new IllegalStateException("State '" + currentState + "' failed to push new state on " + this);
        currentState = (State) stateStack.peek();
        InterestMode newState = currentState.getStateType();
        if (newState != blockState) {
            setBlockState(newState);
            return false;
        } else if (blockState == oldState) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Assigns a new block state for the StateMachine, registering the channel with the Nexus thread
     * the first time, and otherwise changing the key's interest.
     *
     * @param state the state to assign.
     */
    private void setBlockState(InterestMode state) {
        if (blockState == null) {
            openState = OpenStatus.Opening;
            NioNexus.getInstance().register(channel, this, state);
        } else if (openState == OpenStatus.Opening || openState == OpenStatus.Blocked) {
            blockState = state;
            openState = OpenStatus.Blocked;
        } else {
            NioNexus.getInstance().setInterest(key, state);
        }
        blockState = state;
    }

    /**
     * Called when an exception occurs in state machine.
     * @param e exception that occurred, or 'null' if state machine was manually closed.
     */
    protected void onError(IOException e) {
    }

    /**
     * Called in the Nexus thread, once the keyset is available.
     *
     * @param slkey the key the channel was registered with.
     */
    public final void onKeySet(SelectionKey slkey) {
        switch (openState) {
            case Opening:
                key = slkey;
                openState = OpenStatus.Opened;
                return;
            case Closed:
                slkey.cancel();
                return;
            case Blocked:
                key = slkey;
                openState = OpenStatus.Opened;
                NioNexus.getInstance().setInterest(key, blockState);
                return;
            default:
                throw new BuildException("Key set whilst " + openState);
        }
    }

    /**
     * Pushes a new state onto the state machine.
     *
     * @param state the newly added state.
     */
    public final void push(State state) {
        if (blockState != null &&
                !(blockState == InterestMode.Blocked) &&
                !NioNexus.getInstance().isNexusThread()) {
            throw new ConcurrentModificationException();
        }
        stateStack.push(state);
        state.onEnter(this);
        State newState = (State) stateStack.peek();
        InterestMode newBlockState = newState.getStateType();
        if (newBlockState != blockState) {
            setBlockState(newBlockState);
        }
    }

    /**
     * Replaces the current state with another.
     * @param state the state to replace with
     */
    public final void replace(State state) {
        if (!NioNexus.getInstance().isNexusThread())
            throw new ConcurrentModificationException();
        if (blockState != InterestMode.Blocked)
            throw new IllegalStateException();
        stateStack.pop();
        push(state);
    }

    /**
     * Gets the ByteBuffer contained by the state machine.
     * @return the ByteBuffer inside.
     */
    public final ByteBuffer getBuffer() {
        return buffer;
    }

    /**
     * Closes the state machine, closing its key and calling onError with 'null'.
     */
    public final void close() {
        if (openState == OpenStatus.Opened) {
            NioNexus.closeKey(key);
        }
        openState = OpenStatus.Closed;
        onError(null);
    }

    /**
     * Whether the state machine is currently blocked.
     *
     * @return true if the state machine is blocked, false otherwise
     */
    public final boolean isBlocked() {
        if (blockState == InterestMode.Blocked) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Describe the nature of the machine.
     *
     * @return The machine's descriptive name.
     */
    public abstract String describe();

    @Override
    public String toString() {
        if (stateStack.isEmpty())
            return describe();
        else
            return describe() + " {" + stateStack.peek() + "}";
    }

    /**
     * Get the assigned SelectionKey.
     * @return The selection key used by this channel.
     */
    public final SelectionKey getKey() {
        return key;
    }
    
    /**
     * Gets the assigned Channel.
     * @return The machine's channel.
     */
    public final AbstractSelectableChannel getChannel() {
    	return channel;
    }
    
}
