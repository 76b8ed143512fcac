/*
 * Shared state whose Blocked interest stops the machine's read and write loops and is the only
 * mode in which replace is allowed.
 */
package com.alvilia.imogen.channel.state;

import com.alvilia.imogen.io.nexus.InterestMode;

public final class WaitingState extends State {
    public static final WaitingState INSTANCE = new WaitingState();

    protected WaitingState() {
        super(InterestMode.Blocked);
    }

    @Override
    public final void onEnter(StateMachine stateMachine) {
    }

    @Override
    public final String toString() {
        return "Waiting";
    }

}
