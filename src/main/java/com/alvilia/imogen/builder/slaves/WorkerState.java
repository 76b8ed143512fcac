package com.alvilia.imogen.builder.slaves;

/**
 * States for workers.
 */
public enum WorkerState {

    /**
     * Waiting for a job.
     */
    Ready("Idle"),

    /**
     * Receiving a job.
     */
    Sending("Receiving Job"),

    /**
     * Working on a job.
     */
    Working("Working"),
    
    /**
     * Sending result.
     */
    Receiving("Sending Result"),
    
    /**
     * Job complete.
     */
    Finished("Finished");
    
    private String label;
    
    private WorkerState(String label) {
        this.label = label;
    }
    
    /**
     * Returns the display label rather than the constant name, e.g. Sending prints "Receiving Job"
     * and Ready prints "Idle".
     */
    public final String toString() {
        return label;
    }

}
