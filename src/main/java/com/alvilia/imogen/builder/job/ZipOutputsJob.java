/*
 * Zips every workspace resource that has a job attached into the archive at the given path. It
 * returns code 1 with the exception text when writing fails and null otherwise.
 */
package com.alvilia.imogen.builder.job;

import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.builder.command.CommandResult;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public final class ZipOutputsJob extends ZipJob
{
     public ZipOutputsJob(String path)
     {
          super(path);
     }

     @Override
     public CommandResult execute(BuildRunner runner)
     {
          // Fetch outputs
          Set outputs = new TreeSet();
          Collection resources = runner.getContext().getResources();
          for (Iterator i = resources.iterator(); i.hasNext(); )
          {
               // Add if we have a job
               BuildFile buildFile = (BuildFile) i.next();
               if (buildFile.getJob() != null)
               {
                    // The TreeSet drops duplicates and hands zipFiles the files in natural order,
                    // so BuildFile must be Comparable here or add throws ClassCastException.
                    outputs.add(buildFile);
               }
          }
          
          // Zip job
          try
          {
               zipFiles(runner, outputs);
          }
          catch (IOException e)
          {
               return new CommandResult(1, e.toString());
          }
          
          // Continue
          return null;
     }
     
     @Override
     public String toString()
     {
          return "Zipping Outputs";
     }
}
