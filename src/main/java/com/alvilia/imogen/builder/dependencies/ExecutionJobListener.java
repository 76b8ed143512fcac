/*
 * Forwards each output line it receives to an ExecutionJob window through appendLine.
 */
package com.alvilia.imogen.builder.dependencies;

import com.alvilia.imogen.builder.Logger2;

final class ExecutionJobListener implements Logger2 {
  private ExecutionJob job;

  ExecutionJobListener(ExecutionJob job) {
    this.job = job;
  }

  public final void log(String line) {
    this.job.appendLine(line);
  }
}
