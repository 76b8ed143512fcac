/*
 * Asks every target project in the workspace to delete its stale files, advancing progress once
 * per project; it always returns null, so the build continues.
 */
package com.alvilia.imogen.builder.export;

import com.alvilia.imogen.Project;
import com.alvilia.imogen.builder.Builder;

import java.util.Collection;
import java.util.Iterator;

public final class CleanStaleFilesTask extends BuildTask
{
    @Override
    public final String execute(Builder builder)
    {
        Collection targets = builder.getWorkspace().getTargets();
        builder.setProgressMax(targets.size());

        for (Iterator i = targets.iterator(); i.hasNext();)
        {
            Project project = (Project)i.next();
            project.deleteStaleFiles();
            builder.advanceProgress();
        }

        return null;
    }

    @Override
    public final String toString()
    {
        return "Cleaning Stale Files";
    }
}
