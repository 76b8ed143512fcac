package com.alvilia.imogen.slave;

import org.tanukisoftware.wrapper.WrapperManager;
import org.tanukisoftware.wrapper.WrapperStartStopApp;

public class Service extends WrapperStartStopApp {
  /**
   * The arguments are those of WrapperStartStopApp: the start class (StartSlave), its argument
   * count and arguments, then the stop class, whether to wait for the start main, and its
   * arguments.
   */
  protected Service(String[] args) {
    super(args);
  }

  /**
   * Entry point given to the Tanuki wrapper as its main class.
   */
  public static void main(String[] args) {
    // The WrapperStartStopApp constructor hands the new app to WrapperManager.start itself.
    new Service(args);
  }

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
