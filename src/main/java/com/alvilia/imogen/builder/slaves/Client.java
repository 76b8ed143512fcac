package com.alvilia.imogen.builder.slaves;

import com.alvilia.imogen.builder.net.ReplyMessage;
import com.alvilia.imogen.io.nexus.NioNexus;
import com.alvilia.imogen.channel.state.WaitingState;
import com.alvilia.imogen.channel.state.State;
import com.alvilia.imogen.channel.state.StateMachine;

import java.nio.channels.SocketChannel;
import java.util.LinkedList;
import java.util.List;

/**
 * Connection from this client to the coordinator.
 */
public class Client extends StateMachine {

    /**
     * List of pending jobs.
     */
    List pendingJobs;
    
    /**
     * Internal state machine. Needed so we can keep track of it.
     */
    State handler;

    /**
     * Create client.
     */
    protected Client(SocketChannel channel) {
        super(channel, 256);
        this.pendingJobs = new LinkedList();
        InfoWriteTask sender = new InfoWriteTask(this);
        // Created once and reused; ClientTask and nextState both switch to this same instance.
        handler = new CommandWriteTask(this);
        // The client begins with the info writer; the command handler is entered later through
        // nextState or ClientTask.
        start(sender);
    }
    
    /**
     * Add the reply form to a queue of pending jobs to send.
     */
    final void queueJob(ReplyMessage form) {
        synchronized (pendingJobs) {
            boolean wasWaiting;
            // A wake-up is posted only for the first job queued while the machine is blocked.
            // Later jobs find the list non-empty and post nothing.
            wasWaiting = pendingJobs.isEmpty() && isBlocked();
            pendingJobs.add(form);
            if (wasWaiting && isBlocked()) {
                NioNexus.getInstance().post(new ClientTask(this));
            }
        }
    }

    /**
     * Describe current state.
     */
    @Override
    public final String describe() {
        return "Client -> Coordinator";
    }

    /**
     * Push the job-sending handler if jobs are pending, otherwise the idle state.
     */
    static void nextState(Client client) {
        // Checked under the same lock as queueJob, so no add can slip between the emptiness test
        // and the push.
        synchronized (client.pendingJobs) {
            if (!client.pendingJobs.isEmpty()) {
                client.push(client.handler);
            }
            else {
                client.push(WaitingState.INSTANCE);
            }
        }
    }
    
}
