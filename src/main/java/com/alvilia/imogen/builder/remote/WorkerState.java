/*
 * Slot states whose toString returns a display label instead of the constant name, so Ready prints
 * as Idle.
 */
package com.alvilia.imogen.builder.remote;

public enum WorkerState {

    Ready("Idle"),
    Sending("Receiving Job"),
    Working("Working"),
    Receiving("Sending Result"),
    Finished("Finished");

    private WorkerState(String label) {
        this.label = label;
    }

    private String label;

    @Override
    public final String toString() {
        return label;
    }
}
