/*
 * Shuffles a JobSet's jobs by repeatedly taking a random one of those still left, then stores the
 * new order with setJobs.
 */
package com.alvilia.imogen.builder.job;

import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.builder.command.CommandResult;
import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.builder.job2.JobSet;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public final class RandomiseOrderTask extends BuildTask {
    
    private JobSet jobs;

    public RandomiseOrderTask(JobSet jobs) {
        this.jobs = jobs;
    }
    
    @Override
    public final CommandResult execute(BuildRunner owner) {
        // Seeded from the clock, so separate runs get different orders.
        Random random = new Random(System.currentTimeMillis());
        List newJobs = new ArrayList(jobs.getJobs().size());
        
        // pick jobs one at a time at random from the remaining ones
        List toPick = new LinkedList(jobs.getJobs());
        
        while (!toPick.isEmpty()) {
            // Example: jobs [a, b, c] with draws of 1 and then 0 yield b, then a, then c. Every
            // element must be a Job, or the cast throws.
            newJobs.add((Job) toPick.remove(random.nextInt(toPick.size())));
        }
        
        jobs.setJobs(newJobs);
        
        return null;
    }
    
    @Override
    public final String toString() {
        return "Randomising Job Order";
    }
}
