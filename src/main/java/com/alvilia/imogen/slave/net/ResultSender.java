/*
 * Writing state that sends queued results one per pass. onEnter removes the oldest pending
 * SlaveResult, adds it as "result" to the slave's status info and writes that, serialized with
 * '|'. onExit re-enters this state while results remain, otherwise WaitingState. onEnter needs a
 * non-empty list, which holds because this state is only entered right after a result is added or
 * while results remain.
 */
package com.alvilia.imogen.slave.net;

import com.alvilia.imogen.channel.state.StateMachine;
import com.alvilia.imogen.channel.state.WaitingState;
import com.alvilia.imogen.channel.state.WritingStringState;
import com.alvilia.imogen.slave.Slave;
import com.alvilia.imogen.utils.Settings;

final class ResultSender extends WritingStringState {

	private StatusSender owner;
	private final Slave slave;

	ResultSender(StatusSender owner, Slave slave) {
		this.owner = owner;
		this.slave = slave;

	}

	@Override
	public final void onEnter(StateMachine context) {
		synchronized (owner.pending) {
			Settings ps = slave.getStatusInfo();
			ps.put("result", owner.pending.removeFirst().toString());
			setString(ps.serialize('|'));
		}
		super.onEnter(context);
	}

	@Override
	public final void onExit(StateMachine context) {
		super.onExit(context);
		synchronized (owner) {
			if (!owner.pending.isEmpty())
				owner.push(this);
			else
				owner.push(WaitingState.INSTANCE);
		}
	}
}
