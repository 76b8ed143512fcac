/*
 * Base for tasks that write build files into a zip archive at a path fixed at construction;
 * subclasses choose the files and call zipFiles. Each existing file becomes one entry named by its
 * full path and is streamed in through a reused 64 KiB buffer, with the runner's progress advanced
 * once per file.
 */
package com.alvilia.imogen.builder.job;

import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.io.IoUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public abstract class ZipJob extends BuildTask
{
     private String path;

     ZipJob(String path)
     {
          this.path = path;
     }

     public final void zipFiles(BuildRunner runner, Collection buildFiles) throws IOException
     {
          // An empty collection returns before the archive is opened, so no file is created or
          // overwritten.
          if (buildFiles.size() == 0) return;

          File zipFile = new File(path);
          runner.setProgressTotal(buildFiles.size());
          byte[] buffer = new byte[65536];

          // Zip files
          BufferedOutputStream os = null;
          ZipOutputStream zipStream = null;
          try
          {
               // Open zip stream
               os = new BufferedOutputStream(new FileOutputStream(zipFile));
               zipStream = new ZipOutputStream(os);

               // Zip
               for (Iterator i = buildFiles.iterator(); i.hasNext(); )
               {
                    // Add a zip entry
                    BuildFile buildFile = (BuildFile) i.next();
                    // Missing files get no entry, but progress is still incremented below, so the
                    // count reaches the total set above.
                    if (buildFile.exists())
                    {
                         Logger2.getInstance().notifyListener("Zipping " + buildFile.getFullPath());
                         // Entry names must be unique within one archive; ZipOutputStream rejects
                         // a duplicate with a ZipException.
                         ZipEntry entry = new ZipEntry(buildFile.getFullPath());
                         zipStream.putNextEntry(entry);

                         // Copy from file
                         InputStream in = null;
                         try
                         {
                              in = new BufferedInputStream(new FileInputStream(buildFile.getFile()));
                              int bytesRead;
                              while ((bytesRead = in.read(buffer)) > 0) zipStream.write(buffer, 0, bytesRead);
                              // Closing the entry finishes its data before the next putNextEntry.
                              zipStream.closeEntry();
                         }
                         finally
                         {
                              // Closing the input here keeps at most one source file open at a
                              // time.
                              IoUtils.closeQuietly(in);
                         }
                    }
                    
                    // Increment progress
                    runner.incrementProgress();
               }

               // Finish the zip so a failure writing the central directory reaches the caller
               zipStream.close();
          }
          finally
          {
               // Notify listener
               Logger2.getInstance().notifyListener("");
               
               // Clean up
               IoUtils.closeQuietly(zipStream);
          }
     }
}
