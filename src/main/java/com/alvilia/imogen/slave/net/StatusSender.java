/*
 * Pushes slave status events to the coordinator over a channel state machine. It observes the
 * slave state machine and turns changes into Ready or Unavailable events. sendEvent hands each
 * event to the Nexus thread, where EventEnqueuer queues it in pendingEvents and starts the
 * ResultWriter if the sender is blocked. ResultWriter drains the queue one message at a time and
 * returns to WaitingState when it is empty.
 */
package com.alvilia.imogen.slave.net;

import com.alvilia.imogen.coordinator.SlaveStatus;
import com.alvilia.imogen.d.a.socketstate.ChannelStateMachine;
import com.alvilia.imogen.d.a.socketstate.State;
import com.alvilia.imogen.d.a.socketstate.WaitingState;
import com.alvilia.imogen.io.nexus.Nexus;
import com.alvilia.imogen.slave.Slave;
import com.alvilia.imogen.slave.SlaveStateMachine;

import java.nio.channels.SocketChannel;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

/**
 * Sends response message to the coordinator.
 * 
 */
public class StatusSender extends ChannelStateMachine implements Observer {
	private static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(StatusSender.class);
    State sendHandler;
    LinkedList pendingEvents;
    private CoordinatorConnection connection;
    
    protected StatusSender(Slave slave, CoordinatorConnection conn, SocketChannel socket) {
        super(socket, 256);
        this.connection = conn;
        slave.getStateMachine().addObserver(this);
        pendingEvents = new LinkedList();
        sendHandler = new ResultWriter(this, slave);
        super.start(WaitingState.INSTANCE);
    }

    final void sendEvent(SlaveStatus e) {
    	synchronized (pendingEvents) {
	    	// More than three queued events, that is four or more, counts as a stalled coordinator
	    	// and closes the connection.
	    	if (pendingEvents.size() > 3) {
	    		log.info("Output to coordinator stalled..");
	    		connection.close();
	    	}
    	}
    	Nexus.getInstance().enqueue(new EventEnqueuer(this, e));
    }

	public void update(final Observable from, final Object arg) {
		if (from instanceof SlaveStateMachine) {
			final SlaveStateMachine stateMachine = (SlaveStateMachine) from;
			// A machine that is working but not ready sends nothing.
			if (!stateMachine.isReady() && !stateMachine.isWorking()) {
				sendEvent(SlaveStatus.Unavailable);
			} else if (stateMachine.isReady()) {
				sendEvent(SlaveStatus.Ready);
			}
		}
	}

	@Override
	protected final void onError(java.io.IOException e) {
		Slave.getInstance().getStateMachine().deleteObserver(this);
		if (e != null) {
			log.info("Coordinator down: " + e);
			// Clearing connection after the first error means a later error neither closes it
			// again nor restarts a second time.
			if (connection != null) {
				connection.close();
				connection = null;
				// The coordinator dropped the status channel: restart, which connects again.
				Slave.getInstance().restart();
			}
		}
	}
	
	@Override
	public final String describe() {
		return "Status Sender";
	}
}
