package com.alvilia.imogen.builder.export;

import com.alvilia.imogen.builder.Builder;
import com.alvilia.imogen.exceptions.BuildException;

import java.util.Observable;

/**
 * Base for a build step. Observers are notified whenever the done flag or the message changes.
 */
public abstract class BuildTask extends Observable
{
    public abstract String execute(Builder builder) throws BuildException;

    protected final void notifyChanged()
    {
        setChanged();
        notifyObservers();
    }

    /**
     * Subclasses override this to report whether the task has work. The base always returns true.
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
