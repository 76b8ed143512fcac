/*
 * Last step of string writing: on exit it nulls the owner's bytes, the signal the owner's write
 * checks before completing.
 */
package com.alvilia.imogen.channel.state;

final class WritingStringDataState extends WritingBytesState {
    private WritingStringState owner;

    WritingStringDataState(WritingStringState writingStringState) {
        owner = writingStringState;
    }

    @Override
    public final void onExit(StateMachine stateMachine) {
        super.onExit(stateMachine);
        owner.bytes = null;
    }

    @Override
    public final String toString() {
        return "Writing String Data";
    }

}
