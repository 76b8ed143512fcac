/*
 * A socket state that refuses a slave connection. Construction logs the host and the reason;
 * entering the state queues writing the int -2, then the reason string, then closing the channel.
 */
package com.alvilia.imogen.builder.remote;

import com.alvilia.imogen.io.nexus.InterestMode;
import com.alvilia.imogen.d.a.socketstate.ChannelStateMachine;
import com.alvilia.imogen.d.a.socketstate.ClosedState;
import com.alvilia.imogen.d.a.socketstate.State;
import com.alvilia.imogen.d.a.socketstate.WriteIntState;
import com.alvilia.imogen.d.a.socketstate.WriteStringState;

public final class RejectResponse extends State
{
	public RejectResponse(SlaveConnection conn, String reason)
	{
		super(InterestMode.Writing);
		this.reason = reason;
		// The rejection is logged when the state is built, before it is ever entered.
		conn.listener.log("Rejecting " + conn.host.getShortName() + ", " + reason);
	}

	@Override
	public final void enter(ChannelStateMachine machine)
	{
		// The states are nested, so the code, the reason and the close always run in that order.
		machine.pushState(WriteIntState.writeIntThen(-2, WriteStringState.writeStringThen(this.reason, ClosedState.INSTANCE)));
	}
	private String reason;
}
