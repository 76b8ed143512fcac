package com.alvilia.imogen.slave;

import com.alvilia.imogen.GlobalOptions;
import com.alvilia.imogen.commands.StartSlave;

final class StartSlaveThread extends Thread {

  StartSlaveThread(Slave slave) {
  }

  @Override
  public final void run() {
    // The global options are reinitialised first; failures constructing StartSlave are only logged.
    GlobalOptions.reinitialize();
    try {
      final StartSlave startSlave = new StartSlave();
    } catch (Exception e) {
      Slave.logger.debug(e, e);
    }
  }
}
