/*
 * Second step of string reading: on exit, decodes the filled array with the platform default
 * charset into the owner's text, letting the owner's read complete.
 */
package com.alvilia.imogen.channel.state;

final class ReadingStringDataState extends ReadingBytesState {
    private ReadingStringState owner;

    ReadingStringDataState(ReadingStringState readingStringState) {
        owner = readingStringState;
    }

    @Override
    public final void onExit(StateMachine stateMachine) {
        owner.text = new String(bytes);
        super.onExit(stateMachine);
    }

}
