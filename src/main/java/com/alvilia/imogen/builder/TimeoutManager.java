package com.alvilia.imogen.builder;

import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.utils.Callback;
import com.alvilia.imogen.utils.SafeThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Runs registered actions once their timeouts have elapsed, ordered by deadline.
 */
public final class TimeoutManager implements Callback {

    /**
     * Singleton instance for use application wide
     */
    private static final TimeoutManager instance;

    private Thread thread;
    private Object waitLock;
    private Object queueLock;
    private volatile boolean running;
    private TreeSet timeouts;

    private Map timeoutsByCallback;

    static {
        instance = new TimeoutManager();
        instance.thread.start();
    }

    private TimeoutManager() {
        waitLock = new Object();
        queueLock = new Object();
        running = false;
        timeouts = new TreeSet();
        timeoutsByCallback = new HashMap();

        thread = new SafeThread(this);
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.setDaemon(true);
        thread.setName("TimeoutMonitor");
    }

    /**
     * @see Callback
     */
    public void fire() {
        final List current = new ArrayList();

        // Sleeps until the earliest deadline, or 100 seconds if none is queued, waking early when
        // schedule adds an earlier one. Then it runs every action that is due.
        while (true) {
            final long delay = nextDelay();
            if (delay > 0) {
                new StringBuilder().append("Waiting for ").append(delay).append("ms").toString();
                synchronized (waitLock) {
                    try {
                        waitLock.wait(delay);
                    } catch (InterruptedException error) {
                        error.printStackTrace();
                    }
                }
            }

            // work out which timers have elapsed
            synchronized (queueLock) {
                current.clear();

                // Milliseconds from nanoTime, which doesn't follow wall-clock changes, e.g.
                // 5,000,000,000 ns gives 5000 ms.
                final long now = System.nanoTime() / 1000 / 1000;

                // Entries are kept in deadline order, so the scan stops at the first one not yet
                // due.
                while (!timeouts.isEmpty()) {
                    final DelayedAction head = (DelayedAction) timeouts.first();

                    if (head.isBefore(now)) {
                        current.add(head);
                        timeouts.remove(head);
                        timeoutsByCallback.remove(head.action);
                    } else {
                        break;
                    }
                }

                if (!current.isEmpty()) {
                    for (Object element : current) {
                        DelayedAction action = (DelayedAction) element;
                        new StringBuilder().append("Timeout: ").append(action.action).append(", ").append(action).toString();

                        // Actions run while queueLock is held, so schedule and cancel on other
                        // threads block until they return.
                        try {
                            action.action.run2();  // run the timeout actions
                        } catch (Throwable error) { // try not to let things slip if one action throws something such as a runtime exception unexpectedly
                            error.printStackTrace();
                        }
                    }
                }

                new StringBuilder().append(timeouts.size()).append(" in queue").toString();
            }
        }
    }

    /**
     * @return the number of milliseconds until the next timeout to occur
     */
    private long nextDelay() {
        synchronized (queueLock) {
            final Iterator it = timeouts.iterator();
            if (it.hasNext()) {
                final DelayedAction head = (DelayedAction) it.next();
                final long now = System.nanoTime() / 1000 / 1000;
                return head.getDeadline() - now;
            } else {
                return 100000L; // 100 seconds
            }
        }
    }

    /**
     * Schedules an action to run after the given time has elapsed
     *
     * @param timeInMillis the delay in milliseconds, more than zero and at most one day
     * @param callback     the action to perform when this timer elapses
     */
    public void schedule(final Action callback, final long timeInMillis) {
        // Rejects zero, negative values and anything over one day (86,400,000 ms).
        if (timeInMillis <= 0 || timeInMillis > 24 * 60 * 60 * 1000) {
            throw new IllegalArgumentException("Illegal timeout - did you pass absolute time?");
        }

        final boolean notify;

        synchronized (queueLock) {
            // Each Action may be pending only once; cancel it before scheduling it again.
            if (timeoutsByCallback.get(callback) != null) {
                throw new BuildException("Callback multiply registered!");
            }

            final long delay = nextDelay();
            // Wakes the timer thread only when the new timeout is earlier than the one it is
            // sleeping toward. With an empty queue that delay is 100 seconds, so any shorter
            // timeout also wakes it.
            notify = (timeInMillis < delay);

            final long deadline = System.nanoTime() / 1000 / 1000 + timeInMillis;
            final DelayedAction timeout = new DelayedAction(deadline, callback);
            timeouts.add(timeout);
            timeoutsByCallback.put(callback, timeout);

            new StringBuilder().append("Adding ").append(callback).append("@").append(deadline).toString();
        }

        if (notify) {  // force re-evaluation of the next delay since it will now be earlier than before
            synchronized (waitLock) {
                waitLock.notifyAll();
            }
        }
    }

    /**
     * Removes a timer from the future timeout queue if its not going to be needed
     */
    public void cancel(final Action callback) {
        synchronized (queueLock) {
            final DelayedAction action = (DelayedAction) timeoutsByCallback.get(callback);
            if (action != null) {
                timeouts.remove(action);
                timeoutsByCallback.remove(callback);
            }
        }
    }

    /**
     * @return singleton instance of the TimeoutManager for use application wide
     */
    public static TimeoutManager getInstance() {
        return instance;
    }

}
