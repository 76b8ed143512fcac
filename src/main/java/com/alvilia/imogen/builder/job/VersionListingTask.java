/*
 * Writes each job's version in hex to the runner's versions writer, followed by one indented line
 * per dependency, and advances progress once per job.
 */
package com.alvilia.imogen.builder.job;

import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.builder.command.CommandResult;
import com.alvilia.imogen.builder.job2.Job;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class VersionListingTask extends BuildTask {

    private List jobs;
    
    public VersionListingTask(List jobs) {
        // Copied, so later changes to the caller's list do not alter what is listed.
        this.jobs = new ArrayList(jobs);
    }
    
    @Override
    public final CommandResult execute(BuildRunner owner) {
        PrintWriter out = owner.getVersionsWriter();
        owner.setProgressTotal(jobs.size());
        
        for (Iterator allJobs = jobs.iterator(); allJobs.hasNext();) {
            Job job = (Job) allJobs.next();
            // Example: a version of 255 prints as ff, while a negative value prints all 16 hex
            // digits of its two's complement form.
            out.println(job + ": " + Long.toHexString(job.getVersion().longValue()));
            
            for (Iterator employed = job.getAllDependencies().iterator(); employed.hasNext();) {
                BuildFile dependee = (BuildFile) employed.next();
                Job dep = dependee.getJob();
                
                // A dependency with no job is listed as a file with its getLimit value in hex;
                // otherwise the line shows that job, its version in hex and its description.
                if (dep == null) {
                    out.println("  File " + dependee +
                        ": " + Long.toHexString(dependee.getLimit().longValue()));
                } else {
                    out.println("  " + dep + ": " +
                        Long.toHexString(dep.getVersion().longValue()) +
                        " " + dep.getDescription());
                }
            }
        
            owner.incrementProgress();
        }
        
        return null;
    }
    
    @Override
    public final String toString() {
        return "Listing Versions";
    }
}
