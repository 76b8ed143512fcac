/*
 * Reads the string's bytes, then on exit hands them to its ReadStringState, decoded with the
 * platform default charset.
 */
package com.alvilia.imogen.d.a.socketstate;

final class ReadStringDataState extends ReadBytesState {

  private ReadStringState owner;

  ReadStringDataState(ReadStringState owner) {
    super();
    this.owner = owner;
  }

  @Override
  public final void exit(ChannelStateMachine machine) {
    owner.data = this.bytes;
    owner.text = new String(this.bytes);
    super.exit(machine);
  }

}
