/*
 * Queues two follow-up tasks on the builder, a dependency calculation and then a ShowAnalysisTask;
 * it does no analysis itself and returns null.
 */
package com.alvilia.imogen.builder.export;

import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.Builder;

public final class JobAnalyser extends BuildTask
{
    @Override
    public final String execute(Builder builder)
    {
        final Workspace buildContext = builder.getWorkspace();

        // Preprocessing jobs take precedence, so the build jobs are analysed only when the
        // preprocessing list is empty.
        if (!buildContext.getPreprocessingJobs().isEmpty())
        {
            // Calculate the dependencies of the preprocessing jobs
            builder.addTask(new CalculateDependenciesTask(buildContext.getPreprocessingJobs()));
        }
        else
        {
            // Calculate the dependencies of the build jobs
            builder.addTask(new CalculateDependenciesTask(buildContext.getBuildJobs()));
        }

        // Added after the dependency task, so it is queued behind it.
        builder.addTask(new ShowAnalysisTask());
        return null;
    }

    @Override
    public final String toString()
    {
        return "Analysing Jobs";
    }
}
