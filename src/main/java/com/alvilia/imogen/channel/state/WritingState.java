package com.alvilia.imogen.channel.state;

import com.alvilia.imogen.io.nexus.InterestMode;

/**
 * Generic State for writing data.
 *
 * @internal
 */
public abstract class WritingState extends State {

    protected WritingState() {
        super(InterestMode.Writing);
    }

}
