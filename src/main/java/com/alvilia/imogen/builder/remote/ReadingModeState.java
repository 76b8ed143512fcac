/*
 * Reads one int command from a slave connection and, on exit, pushes the state that handles it. -1
 * logs a stop request and closes, 1 reads an id, 2 reads an excuse, 3 reads for the host's
 * registered worker, and any other value is logged and closes the channel.
 */
package com.alvilia.imogen.builder.remote;

import com.alvilia.imogen.discovery.HostName;
import com.alvilia.imogen.d.a.socketstate.ChannelStateMachine;
import com.alvilia.imogen.d.a.socketstate.ClosedState;
import com.alvilia.imogen.d.a.socketstate.ReadIntState;

final class ReadingModeState extends ReadIntState
{
	ReadingModeState(SlaveConnection conn)
	{
		this.context = conn;
	}

	@Override
	public final void exit(ChannelStateMachine machine)
	{
		switch (this.getValue())
		{
			case -1:
				this.context.listener.log("Told to stop by " + this.context.host.getShortName());
				machine.pushState(ClosedState.INSTANCE);
				break;
			case 1:
				machine.pushState(new ReadingIdState(this.context));
				break;
			case 2:
				machine.pushState(new ExcuseReader(this.context));
				break;
			case 3:
				HostRegistry registry = this.context.listener.getHostRegistry();
				HostName hostName = this.context.host;
				// Command 3 needs the host to be registered already in the pool's host registry;
				// an unknown host is closed without a log line.
				WorkerInfo info = registry.getHost(hostName);
				if (info != null)
				{
					machine.pushState(new ReadingState(info, machine));
				}
				else
				{
					machine.pushState(ClosedState.INSTANCE);
				}
				break;
			default:
				this.context.listener.log("Unknown command " + this.getValue() + " from " + this.context.host.getShortName());
				machine.pushState(ClosedState.INSTANCE);
				break;
		}
	}

	@Override
	public final String toString()
	{
		return "ReadingMode";
	}

	private SlaveConnection context;
}
