/*
 * Cancels the Nexus key of a ReadingState's channel state machine when the Nexus queue runs it.
 */
package com.alvilia.imogen.builder.remote;

import com.alvilia.imogen.io.nexus.Nexus;

final class KeyTask implements Runnable {

    private ReadingState state;

    KeyTask(ReadingState state) {
        this.state = state;
    }

    public final void run() {
        Nexus.getInstance().cancel(state.machine.getKey());
    }
}
