package com.alvilia.imogen.builder;

import com.alvilia.imogen.Environment;
import com.alvilia.imogen.ToolPackage;

import java.util.LinkedList;

/**
 * List of build jobs for a specific tool package.
 */
final class JobQueue extends LinkedList implements Comparable {

    /**
     * Type of item we contain.
     */
    private ToolPackage machine;

    /**
     * Create job queue for specific tool package.
     */
    public JobQueue(ToolPackage machine) {
        super();
        this.machine = machine;
    }

    /**
     * The pending jobs of one Environment (JobPool keys its queues so);
     * such queues order among themselves by Environment.compareOrder.
     */
    private Environment key;

    public JobQueue(Environment key) {
        super();
        this.key = key;
    }

    public final boolean isReady() {
        return key.isSatisfied();
    }

    public final Environment getKey() {
        return key;
    }

    /**
     * A queue counts as available while its tool package reports itself compatible;
     * getReadyMachines filters on this.
     */
    public final boolean isAvailable() {
        return machine.isCompatible();
    }

    public final String toString() {
        if (key != null) {
            return key.getName() + " - " + size() + " jobs";
        }
        StringBuilder builder;
        (builder = new StringBuilder()).append(machine.getName()).append(" - ");
        builder.append(size()).append(" jobs");
        return builder.toString();
    }

    public final ToolPackage getMachine() {
        return machine;
    }

    /**
     * Queues are ordered by their tool packages, which fixes their order in the scheduler's
     * TreeSet. A non-JobQueue argument throws ClassCastException.
     */
    public final int compareTo(Object other) {
        if (key != null) {
            return key.compareOrder(((JobQueue) other).key);
        }
        return machine.compareWith(((JobQueue)other).machine);
    }

}
