package com.alvilia.imogen.builder;

import com.alvilia.imogen.Logger2;
import com.alvilia.util.Formats;

/**
 * Reports the stack of the build thread and ends the process when the build
 * times out.
 */
final class TimeoutAction implements Task {

  private final Thread thread;
  
  TimeoutAction(BuildRunner owner, Thread thread) {
    this.thread = thread;
  }
  
  public void run3() {
    Logger2.getInstance().logPlain("Error: Build timeout");
    Logger2.getInstance().logPlain(Formats.formatStackTrace(thread.getStackTrace()));
    // Ends the whole process with status 1002. Control never returns to the scheduler thread.
    System.exit(1002);
  }
}
