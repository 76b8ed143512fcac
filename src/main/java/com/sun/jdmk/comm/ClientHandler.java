package com.sun.jdmk.comm;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import com.sun.jdmk.tracing.Trace;

/**
 * Serves one client on a thread of its own. Subclasses supply process().
 */
abstract class ClientHandler implements Runnable {
    protected ProtocolServer adaptor = null;
    protected int clientNumber = -1;
    protected MBeanServer server = null;
    protected Thread thread = null;
    protected boolean stopRequested = false;

    /**
     * Build the ClientHandler object and the associated Thread.
     */
    public ClientHandler(ProtocolServer adaptor, int number,
                         MBeanServer srv, ObjectName name) {
        this.adaptor        = adaptor;
        this.clientNumber   = number;
        this.server         = srv;
        stopRequested       = false;
        // Must follow the assignments above, because buildLogPrefix reads adaptor and
        // clientNumber.
        this.logPrefix      = buildLogPrefix();
        // Created but not started here.
        thread              =
            new Thread(this);
    }


    /**
     * Stop the current ClientHandler by interrupting the current thread.
     */
    public final void stop() {
        if (Trace.isSelected(1, 16))
            logInfo("interrupt","start");

        // The flag is set before the interrupt so that process() can see it once woken.
        stopRequested=true;
        if(thread!=null) thread.interrupt();

        if (Trace.isSelected(1, 16))
            logInfo("interrupt","end");
    }

    public final void awaitTermination() {
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException ex) {
                // An interrupt while waiting ends the wait early, so the handler thread may still
                // be running.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Wrap the calling process() method of this ClientHandler.
     * The handler is registered with the adaptor before processing,
     * and unregistered when process() terminates.
     *
     * @see java.lang.Runnable
     */
    public void run() {
        // Unregistering in finally drops the handler even when registration or process() throws.
        try {
            adaptor.registerClientHandler(this);
            process();
        } finally {
            adaptor.unregisterClientHandler(this);
        }
    }

    // This method processes a request.
    // It needs to be overridden.
    //
    public abstract void process();

    private String logPrefix = null;

    protected final void logInfo(String funcName, String info) {
        Trace.send(1, 16,
                        logPrefix, funcName, info);
    }
    protected final void logWarning(String funcName, String info) {
        Trace.send(2, 16,
                        logPrefix,funcName,info);
    }

    /**
     * For example, port 8082 and client 3 give a prefix ending in ":8082][3]".
     */
    protected String buildLogPrefix() {
        return "ClientHandler["+
            adaptor.getProtocol()+":"+
            adaptor.getPort()   + "][" +
            clientNumber        + "]";
    }
}
