/*
 * Opens a separate socket to the coordinator's address and port. On its own thread it announces
 * the connection type once, then writes one byte every 10 seconds. A write failure while still
 * running is reported as lost contact; close stops the thread and waits for it.
 */
package com.alvilia.imogen.slave.net;

import com.alvilia.imogen.io.IoUtils;
import com.alvilia.imogen.slave.Slave;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import javax.net.SocketFactory;

public final class KeepAliveSender implements Runnable {

    private Slave slave;
    private Socket socket;
    private Thread thread;
    private volatile boolean stopped;
    
    public KeepAliveSender(Slave slave) throws IOException {
        this.slave = slave;
        this.stopped = false;
        this.socket = SocketFactory.getDefault().createSocket(slave.getConnection().getAddress(), slave.getCoordinatorPort());
        this.thread = new Thread(this);
        this.thread.setName("KeepAlive");
        this.thread.start();
    }

    public final void run() {
        try {
            final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            
            /* identify ourselves as a type 3 connection */
            out.writeInt(3);

            while (!stopped) {
                Thread.sleep(10000);
                out.write(1);
                out.flush();
            }
        } catch (IOException e) {
            // close sets stopped before closing the socket, so the IOException that the close
            // causes is not reported as lost contact.
            if (!stopped) {
                slave.getStateMachine().onLostContact();
            }
        } catch (InterruptedException e) {
            /* Ignore */
        }
    }

    public final void close() {
        stopped = true;
        IoUtils.closeQuietly(socket);
        try {
            // The interrupt wakes the sleep at once instead of waiting out the 10 seconds.
            thread.interrupt();
            thread.join();
        } catch (InterruptedException e) {
            /* Ignore */
        }
    }
}
