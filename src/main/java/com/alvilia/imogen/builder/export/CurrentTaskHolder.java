/*
 * Keeps one BuildTask reference next to an observable list backed by a CopyOnWriteArrayList.
 */
package com.alvilia.imogen.builder.export;

import com.alvilia.collect.ObservableList;

import java.util.concurrent.CopyOnWriteArrayList;

public final class CurrentTaskHolder extends ObservableList
{
    private BuildTask current = null;

    public CurrentTaskHolder()
    {
        super(new CopyOnWriteArrayList());
    }

    public final BuildTask getCurrent()
    {
        return current;
    }

    public final void setCurrent(BuildTask current)
    {
        // The field is assigned before fireChanged, so anything reacting to the change reads the
        // new task; the call fires on every set, including null or an unchanged task.
        this.current = current;
        fireChanged();
    }
}
