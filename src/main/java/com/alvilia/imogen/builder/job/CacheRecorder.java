/*
 * Collects the remote-cache check jobs that CacheCheckJob registers through add into the inherited
 * job set.
 */
package com.alvilia.imogen.builder.job;

import com.alvilia.imogen.builder.job2.CacheCheckJob;
import com.alvilia.imogen.builder.job2.JobSet;

public final class CacheRecorder extends JobExecutionTask
{
     public CacheRecorder()
     {
          super(new JobSet("Checking Cache"));
     }
     
     public final void add(CacheCheckJob job)
     {
          jobs.getJobs().add(job);
     }
}
