package com.alvilia.imogen.builder.jobs;

import com.alvilia.imogen.RemoteMode;

/**
 * A job that never uses remote execution by default.
 */
public abstract class DefaultJob
extends Job
{
    DefaultJob()
    {
        // Subclasses start with remote execution disabled; they may still change the policy later.
        this.setBuildPolicy(RemoteMode.Never);
    }
}
