package com.alvilia.imogen.builder.export;

import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.error.BuildRuleException;

import java.util.Observable;

/**
 * Base for a build step. Observers are notified whenever the done flag or the message changes.
 */
public abstract class BuildTask extends Observable
{
    /**
     * If this returns null, the build continues. Otherwise the build is aborted and an error is generated with the
     * returned string as the message.
     */
    public abstract String execute(BuildRunner builder) throws BuildRuleException;

    protected final void notifyChanged()
    {
        setChanged();
        notifyObservers();
    }

    /**
     * Subclasses override this to report whether the task has work. The default is true; JobExecutor overrides it
     * to return false for an empty job list.
     */
    public boolean shouldRun() { return true; }

    public final boolean isDone()
    {
        return done;
    }

    public final void markDone(boolean success)
    {
        done = true;
        notifyChanged();
    }

    public final void setMessage(String message)
    {
        this.message = message;
        notifyChanged();
    }

    public final String getMessage()
    {
        return message;
    }

    private boolean done;
    private String message;
}
