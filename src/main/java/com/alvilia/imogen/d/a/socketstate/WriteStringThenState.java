/*
 * Writes a fixed string, then on exit pushes the given next state so it runs in this state's
 * place.
 */
package com.alvilia.imogen.d.a.socketstate;

final class WriteStringThenState extends WriteStringState {

  private final String text;
  private final State next;

  WriteStringThenState(String text, State state) {
    this.text = text;
    this.next = state;
  }

  @Override
  public final void enter(ChannelStateMachine machine) {
    setText(text);
    super.enter(machine);
  }

  @Override
  public final void exit(ChannelStateMachine owner) {
    super.exit(owner);
    owner.pushState(next);
  }

}
