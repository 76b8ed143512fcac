/*
 * Looks up build jobs in a cache in one of two modes, chosen by whether a CacheRecorder was passed
 * in. Without one, each cached source job is wrapped in a CacheFetchJob, the fetches run through
 * the inherited JobExecutionTask execution, and the change in the global BuildStatistics counters
 * is logged as the fetch rate. With one, the remote cache must be connected. Each cached job whose
 * versions match is forced to build, recorded for a cache check and kept, while every other job is
 * trimmed from the source set.
 */
package com.alvilia.imogen.builder.job;

import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.builder.BuildStatistics;
import com.alvilia.imogen.builder.RemoteCache;
import com.alvilia.imogen.builder.command.CommandResult;
import com.alvilia.imogen.builder.job2.CacheFetchJob;
import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.builder.job2.JobSet;
import com.alvilia.imogen.error.BuildRuleException;
import com.alvilia.util.Formats;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class CacheCheckJob extends JobExecutionTask
{
     /**
      * Held only to be handed out by getCache; execute does not use it.
      */
     private TrimJobsTask cache;
     private CacheRecorder cacheRecorder;
     private JobSet sourceJobs;
     
     public CacheCheckJob(JobSet jobs, TrimJobsTask cache, CacheRecorder recorder)
     { 
          // The inherited job set starts empty and is filled by execute in the local-cache mode.
          super(new JobSet("Checking Cache"));
          this.sourceJobs = jobs;
          this.cache = cache;
          this.cacheRecorder = recorder;
     }

     @Override
     public CommandResult execute(BuildRunner runner) throws BuildRuleException
     {
          if (cacheRecorder == null)
          {
               // Remember current statistics
               int old_passed = BuildStatistics.instance.getPassed();
               int old_failed = BuildStatistics.instance.getFailed();
               
               // Execute
               Job job;
               for (Iterator j = sourceJobs.getJobs().iterator(); j.hasNext(); )
               {
                    job = (Job) j.next();
                    if (job.isCached())
                    {
                         jobs.getJobs().add(new CacheFetchJob(job, this));
                    }
               }
               
               // Launch sub-task
               CommandResult result = null;
               // With no cached jobs nothing runs, nothing is logged and null is returned.
               if (!jobs.isEmpty())
               {
                    result = super.execute(runner);
               
                    // Show cache details
                    int new_passed = BuildStatistics.instance.getPassed() - old_passed;
                    int new_failed = BuildStatistics.instance.getFailed() - old_failed;
                    if (new_passed > 0)
                    {
                         Logger2.getInstance().log("Fetched " + new_passed + "/" + (new_passed + new_failed) + 
                                   " files from cache (" + 
                                   Formats.formatPercent(new_passed * 100.0f / (new_passed + new_failed)) + ")");
                    }
                    else
                    {
                         Logger2.getInstance().log("Fetched 0 files from cache");
                    }
               }
               return result;
          }
          else
          {
               // Check the remote cache
               RemoteCache remoteCache = RemoteCache.getInstance();
               if (!remoteCache.isConnected())
               {
                    // Returned before any job is touched, so sourceJobs is left as it was.
                    return new CommandResult(-1234, "Cache not available");
               }
               
               // Notify
               runner.notifyStatus("Fetching from cache");
               runner.setProgressTotal(sourceJobs.getJobs().size());
               
               // Check cache for new items
               Job job;
               List trimmed = new LinkedList();
               // Any exception ends the scan early and is swallowed. The jobs added to trimmed up
               // to that point are still kept by setJobs, and the rest are dropped.
               try
               {
                    for (Iterator j = sourceJobs.getJobs().iterator(); j.hasNext(); )
                    {
                         job = (Job) j.next();
                         if (job.isCached())
                         {
                              // Uncached jobs and cached jobs whose versions don't match are not
                              // added to trimmed, so setJobs below removes them.
                              if (job.versionsMatch(runner))
                              {
                                   job.forceBuild(true);
                                   job.setReason("Need to check against cache");
                                   
                                   trimmed.add(job);
                                   cacheRecorder.add(new com.alvilia.imogen.builder.job2.CacheCheckJob(job));
                              }
                         }
                         if (runner.isAborted())
                         {
                              // Cancelling returns before setJobs, so sourceJobs keeps its full,
                              // untrimmed list.
                              return BuildRunner.CANCELLED_RESULT;
                         }
                         runner.incrementProgress();
                    }
               }
               catch (Exception e)
               {
                    // Ignore, cache failed
               }
               // Every job not selected for a cache check is dropped from sourceJobs.
               sourceJobs.setJobs(trimmed);
               return null;
          }
     }
     
     @Override
     public String toString()
     {
          return "Checking Cache";
     }

     /**
      * @return the cache
      */
     public TrimJobsTask getCache()
     {
          return this.cache;
     }

     /**
      * @see com.alvilia.imogen.builder.job.BuildTask#isAsync()
      */
     @Override
     public boolean isAsync() {
          return true;
     }
}
