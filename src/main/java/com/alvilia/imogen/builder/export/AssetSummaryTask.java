/*
 * Writes an HTML table summarizing the sizes of every file in the builder's workspace. One pass
 * over the workspace groups each file two ways. By extension, it goes into a map of FileSizeStats.
 * By ownership, it goes into an input total when no job owns it, or an output total when a job
 * does. The rows then follow in a fixed order: inputs, outputs, and one row per extension sorted
 * by name, each formatted by writeRow. Returning null reports success to the build, and any
 * IOException is returned as its message string.
 */
package com.alvilia.imogen.builder.export;

import com.alvilia.collect.AddressUtils;
import com.alvilia.collect.PathUtils;
import com.alvilia.imogen.Resource;
import com.alvilia.imogen.builder.Builder;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

public final class AssetSummaryTask extends BuildTask
{
    public AssetSummaryTask(String filePath)
    {
        m_outputPath = filePath;
    }

    @Override
    public final String execute(Builder builder)
    {
        try
        {
            // Keyed by the extension from PathUtils.extensionOf; each value gathers all files
            // sharing that extension.
            Map statsMap = new HashMap();
            // Both totals stay null until a matching file is seen, so an empty workspace writes
            // only the header row.
            FileSizeStats inputStats = null;
            FileSizeStats outputStats = null;

            Collection files = builder.getWorkspace().getFiles();
            // One progress step per workspace file, advanced at the end of each loop pass.
            builder.setProgressMax(files.size());

            for (Iterator i = files.iterator(); i.hasNext(); )
            {
                Resource file = (Resource)i.next();

                String extension = PathUtils.extensionOf(file.getLabel());
                FileSizeStats extensionStats = (FileSizeStats)statsMap.get(extension);
                if (extensionStats != null)
                {
                    extensionStats.add(file);
                }
                else
                {
                    // A stats object is created from its first file, so every entry in the map
                    // covers at least one file.
                    statsMap.put(extension, new FileSizeStats(file));
                }

                // Files that no job produces count as inputs; all others count as outputs.
                if (file.getJob() == null)
                {
                    if (inputStats == null)
                    {
                        inputStats = new FileSizeStats(file);
                    }
                    else
                    {
                        inputStats.add(file);
                    }
                }
                else
                {
                    if (outputStats == null)
                    {
                        outputStats = new FileSizeStats(file);
                    }
                    else
                    {
                        outputStats.add(file);
                    }
                }

                builder.advanceProgress();
            }

            PrintWriter writer = new PrintWriter(new FileWriter(m_outputPath));
            writer.println("<html>");
            writer.println("<head>");
            writer.println("<title>Asset Summary for " + builder.getProjectConfig() + "</title>");
            writer.println("</head>");
            writer.println("<body>");
            writer.println("<table>");
            writer.println("<tr><th>Category</th><th># Assets</th><th>Total Size</th><th>Average Size</th><th>Largest</th><th>Smallest</th></tr>");

            if (inputStats != null)
            {
                writeRow(writer, "<h3>Inputs</h3>", inputStats);
            }
            if (outputStats != null)
            {
                writeRow(writer, "<h3>Outputs</h3>", outputStats);
            }

            // The TreeSet copy sorts the extension rows alphabetically, since the HashMap's own
            // order is unspecified.
            Collection extensions = new TreeSet(statsMap.keySet());
            for (Iterator i = extensions.iterator(); i.hasNext(); )
            {
                String extension = (String)i.next();
                String name = "Files of type <strong>" + extension + "</strong>";
                writeRow(writer, name, (FileSizeStats)statsMap.get(extension));
            }

            writer.println("</table>");
            writer.println("</body>");
            writer.println("</html>");
            // PrintWriter does not throw on write failure, so checkError after close is how a
            // failed write or flush surfaces here; it is rethrown so the catch below turns it into
            // the returned message.
            writer.close();
            if (writer.checkError())
            {
                throw new IOException("Error writing " + m_outputPath);
            }
            return null;
        }
        catch (IOException e)
        {
            return e.toString();
        }
    }

    /**
     * Writes one table row: the count, the total, the average size, and the largest and smallest
     * files with their formatted sizes.
     */
    private static void writeRow(PrintWriter writer, String name, FileSizeStats stats)
    {
        writer.println("<tr>");

        writer.println("<td>" + name + "</td>");

        writer.println("<td>" + stats.count + "</td>");

        writer.println("<td>" + AddressUtils.formatSize(stats.totalLength) + "</td>");

        // Integer division rounds down, e.g. 3 files totalling 10 bytes average 3; count is
        // expected to be at least one because every stats object here was created from a file.
        long average = stats.totalLength / stats.count;
        writer.println("<td>" + AddressUtils.formatSize(average) + "</td>");

        writer.println("<td>" + stats.largest + " (" +  AddressUtils.formatSize(stats.largest.getSize()) + ")</td>");

        // Compares object identity; when the same Resource is recorded as both largest and
        // smallest, the last cell is left blank rather than repeating it.
        if (stats.largest != stats.smallest)
        {
            writer.println("<td>" + stats.smallest + " (" + AddressUtils.formatSize(stats.smallest.getSize()) + ")</td>");
        }
        else
        {
            writer.println("<td> </td>");
        }

        writer.println("</tr>");
    }

    @Override
    public final String toString()
    {
        return "Generating Asset Summary";
    }

    private String m_outputPath;
}
