/*
 * Carries a start request to the nexus thread, where run pushes the initial state onto the
 * machine.
 */
package com.alvilia.imogen.d.a.socketstate;

final class StartRunnable implements Runnable {

  private ChannelStateMachine owner;
  private final State state;

  StartRunnable(ChannelStateMachine owner, State state) {
    this.owner = owner;
    this.state = state;
  }

  @Override
  public final void run() {
    owner.pushState(state);
  }

  @Override
  public final String toString() {
    return "Starting " + owner + ", state = " + state;
  }

}
