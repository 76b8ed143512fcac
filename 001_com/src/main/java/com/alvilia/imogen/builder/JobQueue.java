/*
 * A LinkedList of pending jobs tied to one Environment, which serves as the queue's key; whether
 * the queue is ready and where it sorts among other queues both come from that Environment.
 */
package com.alvilia.imogen.builder;

import com.alvilia.imogen.Environment;

import java.util.LinkedList;

final class JobQueue extends LinkedList implements Comparable {
    private Environment job;

    public JobQueue(Environment job) {
        this.job = job;
    }

    public boolean isReady() {
        return job.isSatisfied();
    }
    
    @Override
    public String toString() {
        return job.getName() + " - " + size() + " jobs";
    }

    public Environment getKey() {
        return job;
    }
    
    public int compareTo(Object o) {
        return job.compareOrder(((JobQueue) o).job);
    }
}
