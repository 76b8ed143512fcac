/*
 * First step of string reading: after the 4-byte length arrives, onExit rejects values outside 0
 * to 131072, then allocates the array and pushes the data reader.
 */
package com.alvilia.imogen.channel.state;

import com.alvilia.imogen.error.BuildException;

final class ReadingStringLengthState extends ReadingIntState {
    private ReadingStringState owner;

    ReadingStringLengthState(ReadingStringState readingStringState) {
        owner = readingStringState;
    }

    @Override
    public final void onExit(StateMachine stateMachine) {
        super.onExit(stateMachine);
        if (value > 131072 || value < 0)
            throw new BuildException("Bad string length");
        owner.bytes = new byte[value];
        owner.bytesReader.setBytes(owner.bytes);
        // Runs inside finishState after the pop, so the stack is refilled.
        stateMachine.push(owner.bytesReader);
    }

}
