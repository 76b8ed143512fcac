package com.alvilia.imogen.builder.export;

import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.Project;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.Builder;
import com.alvilia.imogen.builder.jobs.BuildJob;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Deletes stale outputs across every job, then stale leftovers under .imogen directories, then
 * asks each project to clean its outputs.
 */
public final class OutputCleaner extends BuildTask
{
    @Override
    public final String execute(Builder builder)
    {
        final Workspace buildContext = builder.getWorkspace();

        // Delete stale job outputs
        Collection<BuildJob> jobList = buildContext.getAllJobs();
        builder.setProgressMax(jobList.size());

        int deleted = 0;
        // Jobs add the paths they consider stale to this shared set, so a path reported by several
        // jobs is handled once.
        Set<String> stale = new HashSet();
        for (BuildJob job : jobList)
        {
            deleted += job.deleteStale(stale);
            builder.advanceProgress();
        }

        // Delete stale files that aren't outputs of jobs. Only files under .imogen directories are handled in this
        // way: user's files should not be touched.
        for (String path : stale)
        {
            // The slashes on both sides match only a whole .imogen path segment, not a name that
            // merely contains it.
            if (path.indexOf("/.imogen/") != -1)
            {
                buildContext.clearDirectory(path);
            }
        }

        // Report deleted stuff
        Logger2.getInstance().print("Deleted " + deleted + " files");

        // Clean the outputs of each project
        for (Project project : builder.getProjects()) project.cleanOutputs();
        return null;
    }

    @Override
    public final String toString()
    {
        return "Cleaning Outputs";
    }
}
