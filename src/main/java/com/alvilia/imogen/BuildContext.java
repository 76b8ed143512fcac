package com.alvilia.imogen;

import com.alvilia.imogen.scanners.ReferenceScanner;

/**
 * Supplies the project, workspace, target types and output settings that tool sets are built
 * against.
 */
public interface BuildContext
{
    public abstract Project getRoot();

    public abstract Workspace getWorkspace();

    public abstract TargetTypes getTargetTypes();

    /** A path naming this context uniquely, under which its resolved references are cached. */
    public abstract String getKey();

    public abstract String getDisplayName();

    /** The directory that relative file names of this context are resolved against. */
    public abstract String getWorkingDir();

    public abstract Configuration getConfiguration();

    /** Get a reference scanner for a particular file.
     */
    public abstract ReferenceScanner getScanner(String filename);
}
