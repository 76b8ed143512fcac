/*
 * Runs one daemon thread that calls each scheduled Task's run3 once its timeout in milliseconds
 * has elapsed, unless cancel removes the task first. schedule and cancel can be called from any
 * thread; under queueLock they keep the sorted events set and callbackIndex, which maps each task
 * to its DelayedTask, in step. The monitor thread sleeps on waitLock until the head event's
 * deadline, and schedule wakes it early when a new timeout is shorter than the current wait. Times
 * come from System.nanoTime in milliseconds, so changes to the wall clock do not shift deadlines.
 * The single instance is created, and its thread started, when the class is initialised.
 */
package com.alvilia.imogen.builder;

import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.utils.SafeThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public final class TimeoutScheduler implements com.alvilia.imogen.utils.Task {

    private static final TimeoutScheduler INSTANCE = new TimeoutScheduler();
    
    private Thread thread;
    
    private Object waitLock = new Object();
    private Object queueLock = new Object();
    
    private volatile boolean stopped = false;
    
    private TreeSet events = new TreeSet();
    /**
     * Lets cancel and the duplicate check find a task's entry without scanning events; every
     * change to events is mirrored here.
     */
    private Map callbackIndex = new HashMap();   
    
    /**
     * Singleton constructor that launches the timeout monitor.
     */
    private TimeoutScheduler() {
        thread = new SafeThread(this);
        thread.setPriority(Thread.MAX_PRIORITY);
        // Daemon, so a pending timeout does not keep the JVM from exiting.
        thread.setDaemon(true);
        thread.setName("TimeoutMonitor");
        
        thread.start();
    }

    public void run2() {
        List due = new ArrayList();
        
        while (true) {
            long delay;
            // A delay of zero or less means the head event is already due, so the wait is skipped;
            // calling wait(0) would block until notified.
            if ((delay = nextDelay()) > 0) {
                synchronized (waitLock) {
                    try {
                        waitLock.wait(delay);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                }
            }
            
            synchronized (queueLock) {
                due.clear();
                // Milliseconds on the monotonic clock, the same base that schedule uses for
                // deadlines.
                long now = System.nanoTime() / 1000000L;
                
                // Drains every event that is due at now from the head; a failed removal from
                // events or from the index throws out of run2.
                while (true) {
                    if (!events.isEmpty()) {
                        DelayedTask event = (DelayedTask) events.first();
                        
                        if (event.isDue(now)) {
                            due.add(event);
                            if (!events.remove(event)) {
                                throw new BuildException("Failed to remove event '" + event + "' (" + event.task.getClass().getName() + ") from queue!");
                            }
                            
                            Object removed = callbackIndex.remove(event.task);
                            if (removed == null) {
                                throw new BuildException("Failed to find callback '" + event.task + "' (" + event.task.getClass().getName() + ") in index!");
                            }
                            
                            // safety check
                            if (due.size() > 50) {
                                Logger2.getInstance().warn("Over 50 events in one timeframe!");
                                for (Iterator i = due.iterator(); i.hasNext(); ) {
                                    DelayedTask dt = (DelayedTask) i.next();
                                    Logger2.getInstance().warn(dt.toString());
                                }
                                
                                throw new BuildException("Too many events to trigger!");
                            }
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                }
                
                // Tasks run on this thread while queueLock is held, so schedule and cancel from
                // other threads wait until they finish. Any Throwable is printed, so one failing
                // task stops neither the others nor the loop.
                if (!due.isEmpty()) {
                    for (Iterator i = due.iterator(); i.hasNext(); ) {
                        DelayedTask event = (DelayedTask) i.next();
                            
                        try {
                            event.task.run3();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                    due.clear();
                }
            }
        }
    }

    private long nextDelay() {
        synchronized (queueLock) {
            Iterator i;
            if (!(i = events.iterator()).hasNext()) {
                // With nothing queued, the thread waits 100000 ms before checking again; schedule
                // wakes it sooner when needed.
                return 100000;
            } else {
                DelayedTask event = (DelayedTask) i.next();
                
                // Negative once the head event's deadline has passed.
                return event.getDeadline() - System.nanoTime() / 1000000L;
            }
        }
    }
    
    public void schedule(Task task, long timeout) {
        // timeout is a delay relative to now, from 1 up to 86400000 ms (one day); larger values
        // are rejected.
        if (timeout <= 0 || timeout > 86400000L) {
            throw new IllegalArgumentException("Illegal timeout - did you pass absolute time?");
        }
        
        boolean notify;
        synchronized (queueLock) {
            // A task can be pending only once; it can be scheduled again after it fires or is
            // cancelled.
            if (callbackIndex.get(task) != null) {
                throw new BuildException("Callback multiply registered!");
            }
            
            // Decided before the new entry is added. For example, with the head event 3000 ms
            // away, schedule(t, 1000) notifies so the monitor shortens its wait, while schedule(t,
            // 5000) does not. An empty queue counts as 100000 ms.
            notify = timeout < nextDelay();
                        
            // Example: a clock reading of 20000 and a timeout of 500 give a deadline of 20500.
            long deadline = timeout + System.nanoTime() / 1000000L;
            
            DelayedTask entry = new DelayedTask(deadline, task); 
            
            events.add(entry);
            callbackIndex.put(task, entry);
            
            new StringBuilder().append("Adding ").append((Object) task).append("@").append(deadline).toString();
        }
        
        // The notify happens outside queueLock; on waking, the monitor recomputes nextDelay.
        if (notify) {
            synchronized (waitLock) {
                waitLock.notifyAll();
            }
        }
    }
    
    /**
     * Because tasks run while queueLock is held, a cancel either removes the entry before the
     * monitor drains it or arrives after the task has already run.
     */
    public void cancel(Task task) {
        // already cancelled or no timeout is fine
        synchronized (queueLock) {
            DelayedTask event;
            if ((event = (DelayedTask) callbackIndex.get(task)) != null) {
                events.remove(event);
                callbackIndex.remove(task);
            }
        }
    }
    
    public static TimeoutScheduler getInstance() {
        return INSTANCE;
    }
}
