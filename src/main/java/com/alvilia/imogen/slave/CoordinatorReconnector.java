/*
 * Each run resolves the coordinator name from the slave's host info and opens a connection through
 * Slave.connect. If connected, it closes that probe channel, clears the slave's coordinator
 * channel and restarts the slave. An IOException schedules another try in 30000 ms, while an
 * unconnected channel without an exception schedules nothing.
 */
package com.alvilia.imogen.slave;

import com.alvilia.imogen.builder.Action;
import com.alvilia.imogen.builder.TimeoutManager;
import com.alvilia.imogen.io.StreamUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.SocketChannel;

/** Periodically tries to reconnect the machine to its coordinator */
final class CoordinatorReconnector implements Action {

  private Slave slave;

  CoordinatorReconnector(Slave slave) {
    this.slave = slave;
  }

  public final void run2() {
    InetAddress coordinator = null;

    try {
      coordinator = InetAddress.getByName(slave.hostInfo.getCoordinator());
      SocketChannel channel = Slave.connect(slave, coordinator);

      if (channel.isConnected()) {
        Slave.logger.info("Coordinator connected, will restart");
        StreamUtils.closeQuietly(channel);
        slave.coordinatorChannel = null;
        slave.restart();
      }
    } catch (IOException e) {
      Slave.logger.warn("Retry to coordinator failed: " + e);
      TimeoutManager.getInstance().schedule(this, 30000L);
    }
  }

}
