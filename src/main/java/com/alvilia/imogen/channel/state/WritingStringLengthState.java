/*
 * Writes the string's length, then in onExit, run after its pop, pushes the data writer so the
 * body follows and the stack stays non-empty.
 */
package com.alvilia.imogen.channel.state;

final class WritingStringLengthState extends WritingIntState {
    private WritingStringState owner;

    WritingStringLengthState(WritingStringState writingStringState) {
        owner = writingStringState;
    }

    @Override
    public final void onExit(StateMachine stateMachine) {
        super.onExit(stateMachine);
        stateMachine.push(owner.bytesWriter);
    }

    @Override
    public final String toString() {
        return "Writing String Length";
    }

}
