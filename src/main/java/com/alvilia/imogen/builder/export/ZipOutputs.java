/*
 * Collects every workspace file that has a producing job and hands the set to the inherited
 * zipEntries, for the zip path given at construction. An IOException is turned into the returned
 * error text.
 */
package com.alvilia.imogen.builder.export;

import com.alvilia.imogen.Resource;
import com.alvilia.imogen.builder.Builder;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

public final class ZipOutputs extends ZipTask
{
    public ZipOutputs(String zipPath)
    {
        super(zipPath);
    }

    @Override
    public final String execute(Builder builder)
    {
        // A TreeSet orders the entries by Resource's natural ordering and drops duplicates.
        Set<Resource> outputs = new TreeSet();
        for (Resource resource: builder.getWorkspace().getFiles())
        {
            // Files without a job are not outputs and are left out of the archive.
            if (resource.getJob() != null)
            {
                outputs.add(resource);
            }
        }

        try
        {
            zipEntries(builder, outputs);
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
        return "Zipping Outputs";
    }
}
