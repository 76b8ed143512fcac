package com.alvilia.imogen.builder.slaves;

import com.alvilia.imogen.utils.SafeThread;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Continuously kills things we want to die, one at a time.
 */
public final class WorkerKiller extends SafeThread {

    /**
     * Singleton instance.
     */
    private static WorkerKiller instance;
    
    static {
        // Created in the static initializer, so the thread starts when the class is first
        // initialized.
        instance = new WorkerKiller();
    }
    
    /**
     * Get singleton instance.
     */
    static WorkerKiller getInstance() {
        return instance;
    }
    
    /**
     * Queue of workers to stop.
     */
    private BlockingQueue queue;
    
    /**
     * Create worker killer instance.
     */
    private WorkerKiller() {
        setName("WorkerKiller");
        // The thread is a daemon, so this endless loop does not keep the JVM alive.
        setDaemon(true);
        queue = new LinkedBlockingQueue();
        start();
    }

    /**
     * Entry point for thread.
     */
    @Override
    public final void fire() {
        while (true) {
            try {
                Worker worker;
                // take blocks until a worker is queued. Workers are stopped one at a time on this
                // thread, so a slow stop delays the ones behind it.
                if ((worker = (Worker)queue.take()) != null) {
                    worker.stop();
                }
            }
            catch (InterruptedException interrupt) {
                // An interrupt is printed and the loop goes on; this loop has no exit.
                interrupt.printStackTrace();
            }
        }
    }
    
    /**
     * Add workers to killer queue.
     */
    public final void enqueueKills(List workers) {
        queue.addAll(workers);
    }

}
