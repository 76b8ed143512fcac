package com.alvilia.imogen.builder;

/**
 * Forwards each line to the runner's listener.
 */
final class LineHandler2 implements LineHandler {

  private BuildRunner owner;

  LineHandler2(BuildRunner owner) {
    this.owner = owner;
  }

  public void handleLine(String line) {
    // owner.listener is read on every line, so output goes to whichever listener is current.
    owner.listener.onOutput(line);
  }
}
