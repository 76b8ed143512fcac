/*
 * Asks the runner for its collected dependencies, treats each as a Project and deletes its stale
 * files. The runner's progress advances by one after each resource, and the task returns null once
 * every resource is done.
 */
package com.alvilia.imogen.builder.job;

import com.alvilia.imogen.Project;
import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.builder.command.CommandResult;

import java.util.Collection;
import java.util.Iterator;

public final class CleanStaleFilesTask extends BuildTask {

    @Override
    public final CommandResult execute(BuildRunner owner) {
        Collection resources = owner.collectDependencies();
        // The count passed here matches the one incrementProgress call per resource below.
        owner.setProgressTotal(resources.size());
        
        for (Iterator i = resources.iterator(); i.hasNext();) {
            // Each collected element is cast to Project, so any other element type throws
            // ClassCastException here.
            Project resource = (Project) i.next();
            resource.deleteStaleFiles();

            owner.incrementProgress();
        }
        
        // Null is returned on success, and the loop never checks for an abort, so every resource
        // is processed.
        return null;
    }

    @Override
    public final String toString() {
        return "Cleaning Stale Files";
    }
}
