package com.alvilia.imogen.slave.tray;

import java.util.concurrent.Semaphore;

import org.apache.log4j.Logger;

/**
 * The UiThread is a singleton thread that executes UI tasks.
 */
public class UiThread implements Runnable {

    
    /**
     * Created eagerly, so the thread starts when this class is loaded.
     */
    private final static UiThread instance = new UiThread();
    
    /** The thread that processes UI events */
    private Thread thread;
    
    /** Indicates that a task is pending */
    private Semaphore requests = new Semaphore(0);
    
    /** Indicates that a task has been completed */
    private Semaphore done = new Semaphore(0);
    
    /** the task to perform */
    private volatile Runnable task;

    /** Debug log */
    private Logger log = Logger.getLogger(UiThread.class);

    private UiThread() {
        thread = new Thread(this);
        thread.setName("TrayIcon");
        // Daemon, so this thread alone does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }


    public void run() {
        log.error("UI thread started");

        while (true) {
            requests.acquireUninterruptibly();
            // Posting null ends this thread.
            if (task == null) {
                break;
            }

            try {
                task.run();
            } catch (Throwable t) {
                log.info(t, t);
            } finally {
                // Released even when the task throws, so awaitDone() always returns.
                done.release();
            }
        }
        
        log.error("UI thread stopped");
    }
    
    /**
     * Queues up a task to be run on this thread and waits for this
     * task to complete before returning.
     * @param newTask
     */
    public final void execute(Runnable newTask) {
        post(newTask);
        awaitDone();
    }
    
    
    /**
     * Queues up a task to be run on this thread. The method
     * will not block.
     * @param newTask
     */
    public final synchronized void post(Runnable newTask) {
        
        // One task at a time. task stays set until awaitDone() clears it, so every post() must be
        // followed by awaitDone() before the next post().
        if (task != null) {
            throw new IllegalStateException(task + " in progress");
        }
        
        task = newTask;

        requests.release();
    }
    
    
    /**
     * Waits for the Runnable added with {@link #post(Runnable)} to complete.
     */
    public final void awaitDone() {
        if (task == null) {
            throw new IllegalStateException("Not in progress");
        }

        // wait for completion
        done.acquireUninterruptibly();
        
        // Cleared only after completion; this is what lets the next post() through.
        task = null;
    }

    
    public static UiThread getInstance() {
        return instance;
    }
}
