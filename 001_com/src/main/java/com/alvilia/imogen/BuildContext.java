package com.alvilia.imogen;

import com.alvilia.imogen.scanners.ReferenceScanner;

/**
 * Supplies the project, workspace, target types and output settings that tool sets are built
 * against.
 */
public interface BuildContext
{
    public abstract Project getRootRepository();

    public abstract Workspace getWorkspace();

    public abstract TargetTypes getTargetTypes();

    public abstract String getProjectName();

    public abstract String getVersionString();

    public abstract String getOutputDir();

    /** Get a reference scanner for a particular file.
     */
    public abstract ReferenceScanner getScanner(String filename);
}
