/*
 * Base for build steps: execute does the work and returns a CommandResult, while the executed flag
 * and the stored result notify any Observers each time they are set.
 */
package com.alvilia.imogen.builder.job;

import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.builder.command.CommandResult;
import com.alvilia.imogen.error.BuildRuleException;

import java.util.Observable;

public abstract class BuildTask extends Observable {
    private boolean executed;
    private CommandResult result;

    public abstract CommandResult execute(BuildRunner runner)
        throws BuildRuleException;
    
    protected final void notifyChanged() {
        // Observable.notifyObservers does nothing unless the changed flag is set first.
        setChanged();
        notifyObservers();
    }
    
    public boolean isAsync() {
        return true;
    }
    
    public final boolean isExecuted() {
        return executed;
    }
    
    public final void markExecuted(boolean result) {
        executed = true;

        notifyChanged();
    }
    
    public final void setResult(CommandResult result) {
        this.result = result;
        
        notifyChanged();
    }
    
    public final CommandResult getResult() {
        return result;
    }
}
