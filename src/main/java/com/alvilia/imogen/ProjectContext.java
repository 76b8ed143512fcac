/*
 * Gives a tool set its workspace, target types, project, root and output directories, named
 * reference scanners and name.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.scanners.ReferenceScanner;

public interface ProjectContext {
   public abstract Workspace getRepository();

   public abstract TargetTypes getTargetTypes();

   public abstract Project getProject();

   public abstract String getRootDirectory();

   public abstract String getOutputDirectory();

   public abstract ReferenceScanner getScanner(String name);

   public abstract String getName();
}
