package com.alvilia.imogen.builder;

/**
 * Forwards log messages to the build session.
 */
final class Log implements LogSink {

    /**
     * Our parent.
     */
    private BuildSession context;

    /**
     * Create our logging implementation.
     */
    Log(BuildSession context) {
        this.context = context;
    }

    /**
     * Dispatch a message to the build session.
     */
    public final void log(String message) {
        // Every message goes to the build session unchanged; nothing is filtered or formatted
        // here.
        context.logMessage(message);
    }

}
