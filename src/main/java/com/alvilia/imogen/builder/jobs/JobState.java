package com.alvilia.imogen.builder.jobs;

/**
 * The possible states a job can be in.
 */
public enum JobState
{
    /**
     * Job.getState derives these from the job's result and its active flag.
     */
    Succeeded,
    Failed,
    Building,
    Waiting
}
