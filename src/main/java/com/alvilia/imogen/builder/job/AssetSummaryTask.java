/*
 * Builds an HTML size report of every workspace resource. One pass sorts each file into two
 * groupings and accumulates a DurationStats for each group: first by extension, then as input (no
 * producing job) or output. One table row per group is then written through writeAssetRow, with
 * inputs and outputs first and then the extensions in sorted order. Progress advances once per
 * resource. A null result means success; an I/O failure, including one seen only through the
 * writer's error flag, returns result code 2002 with the exception text.
 */
package com.alvilia.imogen.builder.job;

import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.builder.command.CommandResult;
import com.alvilia.imogen.builder.job2.BuildJob;
import com.alvilia.util.FileUtil;
import com.alvilia.util.Formats;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

public final class AssetSummaryTask extends BuildTask
{
	private String outputPath;

	public AssetSummaryTask(String outputPath)
	{
		this.outputPath = outputPath;
	}

	@Override
	public CommandResult execute(BuildRunner ctx)
	{
		// Maps each extension to the DurationStats for its files, so an entry exists only once a
		// file with that extension has been seen.
		HashMap lookup = new HashMap();

		try
		{
			Collection res = ctx.getContext().getResources();
			ctx.setProgressTotal(res.size());

			// Both stay null until the first file of their kind is seen, and a null group's row is
			// left out of the table.
			DurationStats input = null;
			DurationStats output = null;

			// * Assets broken down by type
			for (Iterator i = res.iterator(); i.hasNext();)
			{
				BuildFile file = (BuildFile) i.next();

				String ext = FileUtil.extension(file.getName());
				DurationStats extGroup = (DurationStats) lookup.get(ext);
				if (extGroup != null)
				{
					extGroup.add(file);
				}
				else
				{
					// The first file of a new extension seeds its group through the constructor
					// rather than add.
					lookup.put(ext, new DurationStats(file));
				}

				// * Inputs (no producing job) versus outputs
				BuildJob job = file.getJob();
				if (job == null)
				{
					if (input == null)
					{
						input = new DurationStats(file);
					}
					else
					{
						input.add(file);
					}
				}
				else
				{
					if (output == null)
					{
						output = new DurationStats(file);
					}
					else
					{
						output.add(file);
					}
				}

				ctx.incrementProgress();
			}

			PrintWriter out = new PrintWriter(new FileWriter(outputPath));
			out.println("<html>");
			out.println("<head>");
			out.println("<title>Asset Summary for " + ctx.getCurrentProject() + "</title>");
			out.println("</head>");
			out.println("<body>");

			out.println("<table>");
			out.println("<tr><th>Category</th><th># Assets</th><th>Total Size</th><th>Average Size</th><th>Largest</th><th>Smallest</th></tr>");

			if (input != null)
			{
				writeAssetRow(out, "<h3>Inputs</h3>", input);
			}

			if (output != null)
			{
				writeAssetRow(out, "<h3>Outputs</h3>", output);
			}

			// A TreeSet orders the extensions by natural String order, for example "png" before
			// "xml", which the HashMap keys alone would not give.
			TreeSet sortedExts = new TreeSet(lookup.keySet());
			String ext;
			for (Iterator i = sortedExts.iterator(); i.hasNext();)
			{
				ext = (String) i.next();
				writeAssetRow(out, "Files of type <strong>" + ext + "</strong>", (DurationStats) lookup.get(ext));
			}

			out.println("</table>");

			out.println("</body>");
			out.println("</html>");

			// PrintWriter swallows write errors, so checkError after close is the only sign of a
			// failed write. Rethrowing sends that failure to the same 2002 result as a failure to
			// open the file.
			out.close();
			if (out.checkError())
			{
				throw new IOException("Error writing " + outputPath);
			}
		}
		catch (IOException e)
		{
			return new CommandResult(2002, e.toString());
		}

		return null;
	}

	/**
	 * Writes one row whose six cells follow the header: label, count, total, average, and then the
	 * largest and smallest files, each shown with its size.
	 */
	private static void writeAssetRow(PrintWriter out, String header, DurationStats group)
	{
		out.println("<tr>");
		out.println("<td>" + header + "</td>");
		out.println("<td>" + group.count + "</td>");
		out.println("<td>" + Formats.formatSignedBytes(group.totalLength) + "</td>");
		// This is integer division. For example, a totalLength of 10 over a count of 3 prints 3.
		out.println("<td>" + Formats.formatSignedBytes(group.totalLength / group.count) + "</td>");
		out.println("<td>" + group.largest + " (" + Formats.formatSignedBytes(group.largest.getFileSize()) + ")</td>");

		// This is a reference comparison. When largest and smallest are the same object, a blank
		// cell is written so the row still has six cells.
		if (group.largest != group.smallest)
		{
			out.println("<td>" + group.smallest + " (" + Formats.formatSignedBytes(group.smallest.getFileSize()) + ")</td>");
		}
		else
		{
			out.println("<td> </td>");
		}

		out.println("</tr>");
	}

	@Override
	public String toString()
	{
		return "Generating Asset Summary";
	}
}
