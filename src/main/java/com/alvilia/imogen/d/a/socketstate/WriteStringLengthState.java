/*
 * Writes the string's length prefix, then on exit pushes the owner's data state to send the bytes.
 */
package com.alvilia.imogen.d.a.socketstate;

final class WriteStringLengthState extends WriteIntState {

  private WriteStringState owner;

  WriteStringLengthState(WriteStringState owner) {
    super();
    this.owner = owner;
  }

  @Override
  public final void exit(ChannelStateMachine machine) {
    super.exit(machine);
    machine.pushState(owner.dataState);
  }

  @Override
  public final String toString() {
    return "Writing String Length";
  }

}
