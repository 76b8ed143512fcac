/*
 * Keeps jobs in insertion order in an ArrayList and maintains each job's owner back-reference: add
 * sets it to this list and remove clears it. filter and filterByResult walk the list in order,
 * calling each job's needsBuild, and return new linked lists, leaving this list unchanged. getJobs
 * and iterator expose the live list, so changes made through them bypass the owner bookkeeping.
 */
package com.alvilia.imogen.builder.jobs;

import com.alvilia.imogen.builder.BuildSession;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * A named collection of Jobs that is kept in the order the jobs were added.
 */
@SuppressWarnings("unchecked")
public class JobList implements Iterable
{
    private static final Job[] EMPTY_JOBS = new Job[0];
    private String name;
    private List jobs;

    public JobList(String name)
    {
        this.name = name;
        this.jobs = new ArrayList();
    }

    public final boolean add(final Job job)
    {
        // The owner is set even when the job already belongs to another list, and duplicates are
        // accepted since ArrayList.add returns true.
        job.setOwner(this);
        return this.jobs.add(job);
    }

    public final String toString()
    {
        final StringBuilder res = new StringBuilder();
        res.append("[");
        for (int i = 0; i < this.jobs.size(); i++)
        {
            if (i != 0)
            {
                res.append(", ");
            }
            res.append(this.jobs.get(i));
        }
        res.append("]");
        return res.toString();
    }

    public final void retainAll(final Set jobs)
    {
        Iterator iterator = this.jobs.iterator();
        while (iterator.hasNext())
        {
            if (!jobs.contains(iterator.next()))
            {
                // Jobs dropped here are removed through the iterator, so their owner reference is
                // left as it was.
                iterator.remove();
            }
        }
    }

    public Iterator iterator()
    {
        return this.jobs.iterator();
    }

    public final List getJobs()
    {
        return this.jobs;
    }

    public final boolean isEmpty()
    {
        return this.jobs.isEmpty();
    }

    public final int size()
    {
        return this.jobs.size();
    }

    public final boolean remove(final Job job)
    {
        // The owner is cleared before removal, even when the job was not in this list and remove
        // returns false.
        job.setOwner(null);
        return this.jobs.remove(job);
    }

    public final List filter(final BuildSession info)
    {
        final List neededJobs = new LinkedList();
        for (final Job job : (List<Job>) this.jobs)
        {
            if (job.needsBuild(info))
            {
                neededJobs.add(job);
            }
        }
        return neededJobs;
    }

    public final List filterByResult(final BuildSession info, final boolean upToDate)
    {
        final List neededJobs = new LinkedList();
        for (final Job job : (List<Job>) this.jobs)
        {
            // needsBuildWith is true when no dependent job needs a build; passing upToDate true
            // keeps jobs where both checks are true, and false keeps all others.
            final boolean needsRebuild = job.needsBuild(info) && job.needsBuildWith(info, null);
            if (needsRebuild == upToDate)
            {
                neededJobs.add(job);
            }
        }
        return neededJobs;
    }

    public final Job[] toArray()
    {
        // Passing the shared zero-length array makes toArray allocate a Job array of exactly the
        // list's size on each call.
        return (Job[])this.jobs.toArray(EMPTY_JOBS);
    }

    public final String getName()
    {
        return this.name;
    }
}
