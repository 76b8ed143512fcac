package com.alvilia.imogen.solution;

import com.alvilia.imogen.Project;
import com.alvilia.imogen.Target;

import java.util.LinkedList;
import java.util.List;

final class ProjectOutputs extends Project {
  /**
   * Exports a single file: the first output of the first target's job, the file the linker of a dependent project takes.
   */
  @Override
  public final List getTargetOutputs() {
    List list = new LinkedList();
    list.add( ( (Target)targets.get( 0 ) ).getJob().getOutput( 0 ).getSetting() );
    return list;
  }
}
