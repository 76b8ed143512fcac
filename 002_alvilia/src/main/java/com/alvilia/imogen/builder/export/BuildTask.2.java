package com.alvilia.imogen.builder.export;

import com.alvilia.imogen.builder.Builder;
import com.alvilia.imogen.exceptions.BuildException;

public abstract class BuildTask
{
    /**
     * If this returns null, the build continues. Otherwise the build is aborted and an error is generated with the
     * returned string as the message.
     */
    public abstract String execute(Builder builder) throws BuildException;

    /**
     * The default is true; JobExecutor overrides it to return false for an empty job list.
     */
    public boolean shouldRun()
    {
        return true;
    }
}
