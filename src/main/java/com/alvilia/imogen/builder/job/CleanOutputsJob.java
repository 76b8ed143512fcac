/*
 * Deletes the outputs of every workspace job, then removes folders that deletion emptied, then has
 * each dependent project clean its own outputs. Each job's clean returns how many files it deleted
 * and adds the folders it touched to a shared set, which later decides which folders get checked.
 */
package com.alvilia.imogen.builder.job;

import com.alvilia.imogen.Project;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.builder.command.CommandResult;
import com.alvilia.imogen.builder.job2.Job;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class CleanOutputsJob extends BuildTask
{
     @Override
     public CommandResult execute(BuildRunner runner)
     {
          Workspace workspace = runner.getContext();
          
          // Go through jobs
          Collection jobList = workspace.getJobs();
          runner.setProgressTotal(jobList.size());
          int totalDeleted = 0;
          Set touchedFolders = new HashSet();
          for (Iterator i = jobList.iterator(); i.hasNext(); )
          {
               // An abort stops the job loop, but the folder pass and the log below still run for
               // the work done so far.
               if (runner.isAborted()) break;
               Job job = (Job) i.next();
               
               // Delete outputs
               totalDeleted += job.clean(runner, touchedFolders);

               // Increment
               runner.incrementProgress();
          }
          
          // Delete folders
          for (Iterator i = touchedFolders.iterator(); i.hasNext(); )
          {
               String folderPath = (String) i.next();
               // Only folders whose path contains /.imogen/ are candidates; other touched folders
               // are left even when empty.
               if (folderPath.indexOf("/.imogen/") != -1)
               {
                    // Determine if folder is empty
                    File file = new File(workspace.getDirPath(), folderPath);
                    // list returns null when the path is not a readable directory, so only an
                    // existing directory with zero entries is cleared.
                    String[] children = file.list();
                    if (children != null && children.length == 0) workspace.clearFolder(folderPath);
               }
          }
          
          // Log
          Logger2.getInstance().log("Deleted " + totalDeleted + " files");
          
          // Go through resources
          for (Iterator i = runner.collectDependencies().iterator(); i.hasNext(); )
          {
               Project resource = (Project) i.next();
               if (!runner.isAborted()) resource.cleanOutputs();
          }
          
          // Continue
          return null;
     }
     
     @Override
     public String toString()
     {
          return "Cleaning Outputs";
     }
}
