/*
 * Reorders one job set by stored run time: execute gives the runner's workspace to
 * DurationComparator and hands the sorted result back to the same JobSet, so any task that later
 * reads that set sees the new order.
 */
package com.alvilia.imogen.builder.job;

import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.builder.command.CommandResult;
import com.alvilia.imogen.builder.job2.JobSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

public final class SortJobsJob extends BuildTask
{
     private JobSet jobs;
     
     public SortJobsJob(JobSet jobs)
     {
          this.jobs = jobs;
     }

     @Override
     public CommandResult execute(BuildRunner runner)
     {
          // Replaces the job set's contents with the same jobs in longest-first order.
          Comparator jobDurationComparator = new DurationComparator(this, runner.getContext());
          Set sorted = new TreeSet(jobDurationComparator);
          // Each insertion calls loadStoredTime on both jobs it compares, so one sort reads stored
          // times many times.
          sorted.addAll(jobs.getJobs());
          jobs.setJobs(new ArrayList(sorted));
          return null;
     }
     
     @Override
     public String toString()
     {
          return "Sorting Jobs";
     }
}
