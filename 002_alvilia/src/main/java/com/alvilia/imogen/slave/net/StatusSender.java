/*
 * Sends SlaveResult updates to the coordinator over the status channel while observing the slave's
 * status. send posts an EnqueueTask to the NioNexus, and that task appends the result to the
 * shared pending list. If the list was empty and the machine idle, the task switches to
 * ResultSender, which writes entries one at a time and falls back to WaitingState when the list is
 * empty. Access to pending is synchronized on the list itself.
 */
package com.alvilia.imogen.slave.net;

import com.alvilia.imogen.coordinator.SlaveResult;
import com.alvilia.imogen.io.nexus.NioNexus;
import com.alvilia.imogen.channel.state.State;
import com.alvilia.imogen.channel.state.StateMachine;
import com.alvilia.imogen.channel.state.WaitingState;
import com.alvilia.imogen.slave.Slave;
import com.alvilia.imogen.slave.SlaveStatus;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.h;

public class StatusSender extends StateMachine implements Observer {

	private final static h logger = h.a(StatusSender.class);
	State resultSender;

	LinkedList pending;
	private CoordinatorConnection connection;

	protected StatusSender(final Slave slave, CoordinatorConnection coordinator, SocketChannel status) {
		super(status, 256);
		this.connection = coordinator;
		slave.getStatus().addObserver(this);
		pending = new LinkedList();
		resultSender = new ResultSender(this, slave);
		start(WaitingState.INSTANCE);
	}

	final void send(SlaveResult result) {
		synchronized (pending) {
			// Four or more queued results are taken as a stalled coordinator and the connection is
			// closed.
			if (pending.size() > 3) {
				logger.e("Output to coordinator stalled..");
				connection.close();
			}
		}
		NioNexus.getInstance().post(new EnqueueTask(this, result));
	}

	@Override
	public void update(Observable observable, Object arg) {
		if (observable instanceof SlaveStatus) {
			final SlaveStatus status = (SlaveStatus) observable;
			// A ready status sends Ready, working without being ready sends nothing, and neither
			// sends Unavailable.
			if (status.isReady() || status.isWorking()) {
				if (status.isReady())
					send(SlaveResult.Ready);
			} else {
				send(SlaveResult.Unavailable);
			}
		}
	}

	@Override
	protected final void onError(IOException cause) {
		Slave.getInstance().getStatus().deleteObserver(this);
		if (cause != null) {
			logger.e("Coordinator down: " + cause);
			if (connection != null) {
				connection.close();
				connection = null;
			}
		}
	}

	@Override
	public final String describe() {
		return "Status Sender";
	}
}
