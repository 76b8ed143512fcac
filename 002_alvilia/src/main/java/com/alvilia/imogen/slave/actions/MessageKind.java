package com.alvilia.imogen.slave.actions;

/**
 * Whether a message is a reply or a newly sent message.
 */
enum MessageKind {

    REPLY,

    SEND;

}
