/*
 * Wraps the first push so StateMachine.start can hand it to the Nexus thread through runAndWait
 * when called from another thread.
 */
package com.alvilia.imogen.channel.state;

final class StateStarter implements Runnable {
    private final State state;
    private StateMachine machine;

    StateStarter(StateMachine machine, State state) {
        this.state = state;
        this.machine = machine;
    }

    public final void run() {
        machine.push(state);
    }

    @Override
    public final String toString() {
        return "Starting " + machine + ", state = " + state;
    }

}
