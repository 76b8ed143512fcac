/*
 * Runs a JobExecutor over a new JobList created with the text "Checking Cache".
 */
package com.alvilia.imogen.builder.export;

import com.alvilia.imogen.builder.jobs.JobList;

public final class CacheCheckTask extends JobExecutor
{
    public CacheCheckTask()
    {
        super(new JobList("Checking Cache"));
    }
}
