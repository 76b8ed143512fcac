/*
 * Writes the preprocessing and build job lists to one command script, emitting each job's commands
 * only after all of its dependent jobs have been written. The completed set is shared across both
 * lists, so build jobs can depend on preprocessing jobs already written. Before a job's commands,
 * a cd line is added whenever the job's name, used as a directory, differs from the previous one.
 * An IOException when opening the file is returned as the error message.
 */
package com.alvilia.imogen.builder.export;

import com.alvilia.collect.PathUtils;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.builder.Builder;
import com.alvilia.imogen.builder.jobs.BuildJob;
import com.alvilia.imogen.builder.jobs.Job;
import com.alvilia.imogen.builder.jobs.JobList;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public final class WriteBuildScriptTask extends BuildTask
{
    public WriteBuildScriptTask(String outputPath)
    {
        m_outputPath = outputPath;
    }

    @Override
    public final String execute(Builder builder)
    {
        try
        {
            PrintWriter out = new PrintWriter(new FileWriter(m_outputPath));

            m_completed = new HashSet();

            writeScripts(builder, out, builder.getWorkspace().getPreprocessingJobs());
            writeScripts(builder, out, builder.getWorkspace().getBuildJobs());

            out.close();

            return null;
        }
        catch (IOException e)
        {
            return e.toString();
        }
    }

    private void writeScripts(Builder builder, PrintWriter out, JobList jobs)
    {
        if (jobs.size() == 0)
        {
            return;
        }

        out.println("echo -- " + jobs.getName() + " --");

        for (Iterator i = jobs.iterator(); i.hasNext();)
        {
            BuildJob job = (BuildJob)i.next();
            job.release();
        }

        String currentPath = null;
        // Works on a copy, so written jobs can be removed without changing the workspace's job
        // list.
        List tasks = new LinkedList(jobs.getJobs());

        builder.setProgressMax(tasks.size());

        while (tasks.size() > 0)
        {
            // Each pass writes the first ready job in list order and then restarts from the head,
            // so earlier jobs win whenever several are ready.
            for (Iterator i = tasks.iterator(); i.hasNext();)
            {
                BuildJob job = (BuildJob)i.next();

                boolean ready = true;
                for (Iterator j = job.getDependentJobs().iterator(); j.hasNext();)
                {
                    Job dependency = (Job)j.next();
                    if (!m_completed.contains(dependency))
                    {
                        ready = false;
                        break;
                    }
                }

                if (!ready)
                {
                    continue;
                }

                Logger2.getInstance().verbose("Writing script for " + job);

                if (currentPath == null)
                {
                    // For the first job, cd goes to its name with '/' replaced by the platform
                    // separator.
                    out.println("cd " + job.getName().replace("/", File.separator));
                    currentPath = job.getName();
                }
                else if (!job.getName().equalsIgnoreCase(currentPath))
                {
                    // The new directory is reached from the last one through
                    // PathUtils.relativePrefix, and the joined path is then normalized.
                    String relative = PathUtils.relativePrefix(currentPath);
                    String target = PathUtils.normalizePath(relative + "/" + job.getName());
                    String command = "cd " + target.replace("/", File.separator);
                    out.println(command);
                    currentPath = job.getName();
                }

                job.writeCommands(out);

                m_completed.add(job);
                i.remove();

                builder.advanceProgress();

                break;
            }
        }
    }

    @Override
    public final String toString()
    {
        return "Writing Build Script";
    }

    private String m_outputPath;
    private Set m_completed;
}
