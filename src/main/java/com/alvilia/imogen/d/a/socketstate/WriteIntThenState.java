/*
 * Writes a fixed int, then on exit pushes the given next state so it takes this state's place on
 * the stack.
 */
package com.alvilia.imogen.d.a.socketstate;

final class WriteIntThenState extends WriteIntState {

  private final State next;
  private final int intValue;

  WriteIntThenState(int value, State state) {
    this.intValue = value;
    this.next = state;
  }

  @Override
  public final void enter(ChannelStateMachine machine) {
    value = intValue;
    super.enter(machine);
  }

  @Override
  public final void exit(ChannelStateMachine owner) {
    super.exit(owner);
    owner.pushState(next);
  }

}
