/*
 * Base for tasks that write a set of workspace files into one zip archive at a fixed path.
 * zipEntries copies each present file into an entry named after its full name. It advances
 * progress once per file, whether or not the file was present.
 */
package com.alvilia.imogen.builder.export;

import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.Resource;
import com.alvilia.imogen.builder.Builder;
import com.alvilia.imogen.io.StreamUtils;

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

public abstract class ZipTask extends BuildTask
{
    /**
     * Package-private, so only subclasses in this package can call it.
     */
    ZipTask(String path)
    {
        m_outputPath = path;
    }

    public final void zipEntries(Builder builder, Collection files) throws IOException
    {
        // An empty collection returns before the output file is opened, leaving any existing
        // archive untouched.
        if (files.size() == 0)
        {
            return;
        }

        File outputFile = new File(m_outputPath);

        ZipOutputStream zipOutputStream = null;

        builder.setProgressMax(files.size());

        // One 64 KiB buffer is reused for every file.
        byte[] buffer = new byte[64 * 1024];

        try
        {
            zipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outputFile)));

            for (Iterator i = files.iterator(); i.hasNext();)
            {
                Resource file = (Resource)i.next();
                if (file.isPresent())
                {
                    Logger2.getInstance().forward("Zipping " + file.getFullName());

                    // Two files with the same full name make putNextEntry throw a ZipException,
                    // which ends the archive.
                    ZipEntry zipEntry = new ZipEntry(file.getFullName());
                    zipOutputStream.putNextEntry(zipEntry);

                    InputStream in = null;

                    try
                    {
                        in = new BufferedInputStream(new FileInputStream(file.getFile()));

                        int bytesRead;
                        while ((bytesRead = in.read(buffer)) > 0)
                        {
                            zipOutputStream.write(buffer, 0, bytesRead);
                        }

                        zipOutputStream.closeEntry();
                    }
                    finally
                    {
                        StreamUtils.closeQuietly(in);
                    }
                }

                builder.advanceProgress();
            }
        }
        finally
        {
            Logger2.getInstance().forward("");
            // Runs even after a failure, so a partial archive is still closed.
            StreamUtils.closeQuietly(zipOutputStream);
        }
    }

    private String m_outputPath;

}
