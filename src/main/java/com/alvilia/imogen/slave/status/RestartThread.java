package com.alvilia.imogen.slave.status;

import com.alvilia.imogen.commands.StartSlave;
import com.alvilia.imogen.slave.Slave;

/**
 * On its own thread, calls Slave.stopIfRunning and then constructs a StartSlave. Exceptions from
 * the construction are printed, while the stop call sits outside the try.
 */
final class RestartThread extends Thread
{
  RestartThread(RestartListener listener)
  {
  }

  public final void run()
  {
    Slave.stopIfRunning();

    try
    {
      new StartSlave();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
