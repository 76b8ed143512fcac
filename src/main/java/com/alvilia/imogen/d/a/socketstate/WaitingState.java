/*
 * Shared state with Blocked mode. While it is on top, other threads may call pushState, and
 * replaceState may swap it out.
 */
package com.alvilia.imogen.d.a.socketstate;

import com.alvilia.imogen.io.nexus.InterestMode;

public final class WaitingState extends State {

  public final static WaitingState INSTANCE = new WaitingState();

  protected WaitingState() {
    super(InterestMode.Blocked);
  }

  @Override
  public final void enter(ChannelStateMachine machine) {
  }

  @Override
  public final String toString() {
    return "Waiting";
  }

}
