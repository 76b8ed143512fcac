package com.alvilia.imogen.slave;

import org.tanukisoftware.wrapper.WrapperManager;
import org.tanukisoftware.wrapper.WrapperStartStopApp;

public class Service extends WrapperStartStopApp {
  @Override
  public void controlEvent(int event) {
    // On machine shutdown the slave is stopped before the wrapper handles the event itself.
    if (event == WrapperManager.WRAPPER_CTRL_SHUTDOWN_EVENT) {
      // The machine is shutting down: stop the slave first.
      System.out.println("Machine is shutting down, closing slave...");
      Slave.stopIfRunning();
    }

    // Call through to the WrapperStartStopApp
    super.controlEvent(event);
  }
}
