/*
 * Detaches a state machine's key on the Nexus thread without closing its channel: the key is
 * cancelled and dropped from attachments.
 */
package com.alvilia.imogen.io.nexus;

import com.alvilia.imogen.d.a.socketstate.ChannelStateMachine;

import java.io.IOException;
import java.nio.channels.SelectionKey;

final class UnregisterTask implements Runnable
{
    private Nexus nexus;
	private final ChannelStateMachine stateMachine;
	
	
	UnregisterTask(Nexus nexus, ChannelStateMachine stateMachine) {
		this.nexus = nexus;
		this.stateMachine = stateMachine;
	}
	
	
	public final void run() {
		SelectionKey key = this.stateMachine.getKey();
		key.cancel();
		
		this.nexus.attachments.remove(key);
		try 	{
			// selectNow completes the cancellation, removing the channel from the selector at
			// once.
			this.nexus.selector.selectNow();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	public final String toString() {
		return "unregister";
	}

}
