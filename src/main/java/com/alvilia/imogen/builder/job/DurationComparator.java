/*
 * Orders jobs so that those with longer stored run times come first. Each job's stored duration in
 * milliseconds is mapped to a coarse bucket, and buckets are compared in reverse.
 */
package com.alvilia.imogen.builder.job;

import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.job2.Job;

import java.util.Comparator;

final class DurationComparator implements Comparator
{
     private Workspace workspace;

     public DurationComparator(SortJobsJob parent, Workspace workspace)
     {
          super();
          this.workspace = workspace;
     }

     private int durationPriority(Job job)
     {
          Long duration = job.loadStoredTime(workspace);
          if (duration != null)
          {
               // Bounds are strict: exactly 240000 ms (4 minutes) lands in bucket 5, and a job
               // with no stored time or with 7 s or less gets 0.
               if (duration > 1000 * 60 * 4)
               {
                    // > 4 minutes
                    return 6;
               }
               else if (duration > 1000 * 60 * 2)
               {
                    // > 2 minutes
                    return 5;
               }
               else if (duration > 1000 * 60)
               {
                    // > 1 minutes
                    return 4;
               }
               else if (duration > 1000 * 30)
               {
                    // > 30 seconds
                    return 3;
               }
               else if (duration > 1000 * 15)
               {
                    // > 15 seconds
                    return 2;
               }
               else if (duration > 1000 * 7)
               {
                    // > 7 seconds
                    return 1;
               }
          }
          return 0;
     }

     public int compare(Object a, Object b)
     {
          Job before = (Job) a;
          Job after = (Job) b;
          // Subtracting before from after sorts in descending order: a 3-minute job (5) against a
          // 10-second job (1) gives 1 - 5 = -4, so the longer job comes first.
          int priority = durationPriority(after) - durationPriority(before);
          if (priority != 0) return priority;
          return 1;
     }

}
