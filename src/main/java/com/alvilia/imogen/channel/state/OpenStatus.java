package com.alvilia.imogen.channel.state;

/**
 * An enumeration describing what state a stateMachine is in.
 */
enum OpenStatus {
    /**
     * The state machine is unopened.
     */
    Unopened,

    /**
     * The state machine is registering its channel with the Nexus thread, but has not yet received a key.
     */
    Opening,

    /**
     * The state machine's channel is opened, and it is currently functional.
     */
    Opened,

    /**
     * The state machine's channel is closed, and all operations should be ignored.
     */
    Closed,

    /**
     * The state machine is blocked.
     */
    Blocked,
}
