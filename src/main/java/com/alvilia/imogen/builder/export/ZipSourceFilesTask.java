/*
 * Zips the build's source files. Every file XmlProcessor parsed is registered in the workspace
 * first, so it is among the files scanned. Then all workspace files with no owning job are
 * collected and passed to zipEntries. An IOException becomes the returned error.
 */
package com.alvilia.imogen.builder.export;

import com.alvilia.imogen.Resource;
import com.alvilia.imogen.builder.Builder;
import com.alvilia.imogen.error.XmlProcessor;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public final class ZipSourceFilesTask extends ZipTask
{
    public ZipSourceFilesTask(String path)
    {
        super(path);
    }

    @Override
    public final String execute(Builder builder)
    {
        for (Iterator i = XmlProcessor.getParsedFiles().iterator(); i.hasNext();)
        {
            String fileName = (String)i.next();
            builder.getWorkspace().createFile(fileName);
        }

        // The TreeSet sorts the entries by the Resource ordering and drops duplicates.
        Set sourceFiles = new TreeSet();
        for (Iterator i = builder.getWorkspace().getFiles().iterator(); i.hasNext(); )
        {
            Resource file = (Resource)i.next();
            if (file.getJob() == null)
            {
                sourceFiles.add(file);
            }
        }

        try
        {
            zipEntries(builder, sourceFiles);
            return null;
        }
        catch (IOException e)
        {
            return e.toString();
        }
    }

    @Override
    public final String toString()
    {
        return "Zipping Source Files";
    }
}
