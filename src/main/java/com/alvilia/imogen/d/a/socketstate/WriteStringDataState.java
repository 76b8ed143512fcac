/*
 * Writes the string's bytes, then clears the owner's bytes on exit so the owning WriteStringState
 * can finish.
 */
package com.alvilia.imogen.d.a.socketstate;

final class WriteStringDataState extends WriteBytesState {

  private WriteStringState owner;

  WriteStringDataState(WriteStringState owner) {
    super();
    this.owner = owner;
  }

  @Override
  public final void exit(ChannelStateMachine machine) {
    super.exit(machine);
    owner.bytes = null;
  }

  @Override
  public final String toString() {
    return "Writing String Data";
  }

}
