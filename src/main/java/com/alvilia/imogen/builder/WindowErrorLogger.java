package com.alvilia.imogen.builder;

/**
 * Routes lines of job error output to the build window.
 */
final class WindowErrorLogger implements OutputHandler {

    private Builder builder;

    WindowErrorLogger(final Builder builder) {
        this.builder = builder;
    }

    /**
     * Reads builder.window on every line, so the window must still be set.
     */
    public void log(final String message) {
        builder.window.onOutput(message);
    }

}
