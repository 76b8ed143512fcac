/*
 * Probes the coordinator host named in the slave's options by opening a channel to it. When the
 * channel is connected, it closes the probe, clears the slave's peer retry task and restarts the
 * slave. An I/O failure, including failure to resolve the host name, is logged at debug level and
 * the task reschedules itself to run 30 seconds later.
 */
package com.alvilia.imogen.slave;

import com.alvilia.imogen.builder.Task;
import com.alvilia.imogen.builder.TimeoutScheduler;
import com.alvilia.imogen.io.IoUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.SocketChannel;

final class CoordinatorRetryTask implements Task
{
	private Slave slave;

	CoordinatorRetryTask(Slave slave)
	{
		this.slave = slave;
	}

    public final void run3()
    {
        try
        {
            final InetAddress address = InetAddress.getByName(this.slave
                    .options.getCoordinator());
            final SocketChannel channel = Slave.accessConnect(this.slave,
                    address);
            if (channel.isConnected())
            {
                Slave.logger.info("Coordinator connected, will restart");
                // The channel only proves the coordinator is reachable, so it is closed at once;
                // the restarted slave makes its own connections.
                IoUtils.closeQuietly(channel);
                this.slave.peerRetryTask = null;
                this.slave.restart();
            }
        }
        catch (IOException ex)
        {
            Slave.logger.debug("Retry to coordinator failed: " + ex);
            TimeoutScheduler.getInstance().schedule(this, 30000);
        }
    }
}
