package com.alvilia.imogen.slave;

import com.alvilia.imogen.commands.StartSlave;

final class StartSlaveThread extends Thread {

  StartSlaveThread(Slave slave) {
  }

  @Override
  public final void run() {
    // Init runs first; failures constructing StartSlave are only logged.
    Slave.init();
    try {
      final StartSlave startSlave = new StartSlave();
    } catch (Exception e) {
      Slave.logger.debug(e, e);
    }
  }
}
