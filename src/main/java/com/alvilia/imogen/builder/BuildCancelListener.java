package com.alvilia.imogen.builder;

import com.alvilia.imogen.utils.StdInMonitor;

/**
 * Turns a quit request seen by StdInMonitor into an abort of the owner's build.
 */
final class BuildCancelListener extends StdInMonitor {    
  private BuildRunner owner;
  
  BuildCancelListener(BuildRunner owner) {
    this.owner = owner;
  }
  
  /**
   * Aborts the build when a quit request arrives.
   */
  @Override
  public void onQuit() {    
    owner.abort("Build Cancelled");
  }
}
