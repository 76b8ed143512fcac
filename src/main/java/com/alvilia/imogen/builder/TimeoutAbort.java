package com.alvilia.imogen.builder;

import com.alvilia.collect.AddressUtils;

/**
 * Ends the process when the build times out, printing the stack of the build thread.
 */
final class TimeoutAbort implements Action {

    private final Thread thread;

    TimeoutAbort(final Builder builder, final Thread thread) {
        this.thread = thread;
    }

    /**
     * Runs on the timer thread. It prints the build thread's stack and exits the process,
     * bypassing the builder's cancel path.
     */
    public void run2() {
        System.err.println("Error: Build timeout");
        System.err.println(AddressUtils.formatStackTrace(thread.getStackTrace()));
        System.exit(1002);
    }

}
