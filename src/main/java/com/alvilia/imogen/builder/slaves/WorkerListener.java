/*
 * Callbacks that WorkerPool makes to every registered listener when a worker is added, updated or
 * removed.
 */
package com.alvilia.imogen.builder.slaves;

public interface WorkerListener
{
    void workerAdded(Worker worker);

    void workerUpdated(Worker worker);

    void workerRemoved(Worker worker);
}
