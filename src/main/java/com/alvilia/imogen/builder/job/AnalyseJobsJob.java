/*
 * Queues the analysis work for a build rather than doing it itself: a dependency-calculation task
 * over the preprocessing jobs when there are any, one over the main job queue, and a task that
 * shows the analysis, added to the runner in that order.
 */
package com.alvilia.imogen.builder.job;

import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.builder.command.CommandResult;
import com.alvilia.imogen.builder.job2.JobSet;

public final class AnalyseJobsJob extends BuildTask
{
     @Override
     public CommandResult execute(BuildRunner runner)
     {
          Workspace workspace = runner.getContext();

          // Analyse prejobs for direct deps
          if (!workspace.getPreprocessingJobs().isEmpty())
          {
               // Skipped when there are no preprocessing jobs, so no empty JobSet is analysed.
               runner.addJob(new CalculateDependenciesTask(
                              new JobSet(workspace.getPreprocessingJobs())));
          }
          
          // Analyse jobs for direct deps
          runner.addJob(new CalculateDependenciesTask(
                         new JobSet(workspace.getJobQueue())));
          
          // Show analysis
          runner.addJob(new ShowAnalysisTask());
          
          // Success
          return null;
     }
     
     @Override
     public String toString()
     {
          return "Analysing Jobs";
     }
}
