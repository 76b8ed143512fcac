package com.alvilia.imogen.channel.state;

final class ReadingStringLengthState extends ReadingIntState {
    private ReadingStringState owner;

    ReadingStringLengthState(ReadingStringState readingStringState) {
        owner = readingStringState;
    }

    @Override
    public final void onExit(StateMachine stateMachine) {
        super.onExit(stateMachine);
        owner.bytes = new byte[value];
        owner.bytesReader.setBytes(owner.bytes);
        stateMachine.push(owner.bytesReader);
    }

}
