/*
 * Reads the string's length prefix. On exit it sizes the byte reader with that length and pushes
 * it, so data reading takes this state's place.
 */
package com.alvilia.imogen.d.a.socketstate;

final class ReadStringLengthState extends ReadIntState {

  private ReadStringState owner;

  ReadStringLengthState(ReadStringState owner) {
    super();
    this.owner = owner;
  }

  @Override
  public final void exit(ChannelStateMachine machine) {
    super.exit(machine);
    owner.bytesReader.setLength(this.value);
    machine.pushState(owner.bytesReader);
  }

  @Override
  public final String toString() {
    return "ReadingString:Length";
  }

}
