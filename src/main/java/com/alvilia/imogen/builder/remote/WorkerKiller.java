/*
 * A single daemon thread, started when the class loads, that stops build slots: callers queue
 * slots with enqueue or enqueueAll and return at once, and the thread takes them in order and
 * calls stop on each. An interrupt is printed and the loop goes on, so the thread runs for as long
 * as the process does.
 */
package com.alvilia.imogen.builder.remote;

import com.alvilia.imogen.utils.SafeThread;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class WorkerKiller extends SafeThread {

    private WorkerKiller() {
        setName("WorkerKiller");
        setDaemon(true);
        queue = new LinkedBlockingQueue();
        start();
    }

    private BlockingQueue queue;
    public static final WorkerKiller INSTANCE = new WorkerKiller();

    public static WorkerKiller getInstance() {
        return INSTANCE;
    }

    @Override
    public final void run2() {
        do {
            try {
                BuildInfo task;
                if ((task = (BuildInfo) queue.take()) != null) {
                    task.stop();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (true);
    }

    public final void enqueueAll(List tasks) {
        queue.addAll(tasks);
    }

    public final void enqueue(BuildInfo task) {
        queue.add(task);
    }
}
