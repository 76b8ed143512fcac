/*
 * Writes a text report to the builder's writer. For each job captured at construction it prints
 * the job and its version in hex. It then prints one indented line per dependency: a plain file
 * with its count in hex, or another job with its version and commands. Progress advances once per
 * job.
 */
package com.alvilia.imogen.builder.export;

import com.alvilia.imogen.Resource;
import com.alvilia.imogen.builder.Builder;
import com.alvilia.imogen.builder.jobs.BuildJob;
import com.alvilia.imogen.builder.jobs.JobList;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public final class VersionLister extends BuildTask
{
    private List entries;

    public VersionLister(JobList jobs)
    {
        // A snapshot of the list's jobs at construction; jobs added to the JobList later are not
        // reported.
        entries = new ArrayList(jobs.size());
        entries.addAll(jobs.getJobs());
    }

    @Override
    public final String execute(Builder builder)
    {
        PrintWriter writer = builder.getWriter();

        builder.setProgressMax(entries.size());
        for (BuildJob job : (Iterable<BuildJob>) entries)
        {
            writer.println(job + ": " + Long.toHexString(job.getVersion()));
            for (Resource resource : job.collectDependencies())
            {
                BuildJob anotherJob = resource.getJob();
                // A null job marks a plain file, not a job output; a count of 255 prints as "ff".
                if (anotherJob == null)
                {
                    writer.println("  File " + resource + ": " + Long.toHexString(resource.getCount()));
                }
                else
                {
                    writer.println("  " + anotherJob + ": " + Long.toHexString(anotherJob.getVersion()) + " " + anotherJob.commands);
                }
            }
            builder.advanceProgress();
        }

        return null;
    }

    @Override
    public final String toString()
    {
        return "Listing Versions";
    }
}
