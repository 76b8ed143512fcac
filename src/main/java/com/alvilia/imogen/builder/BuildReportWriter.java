/*
 * Writes an XML report of one build job to a file. The report holds the job's label, version,
 * inputs and outputs with checksums, workspace, environment, tool relocation, working directory,
 * steps and worker, then three resource sets and the captured terminal output. The required set is
 * taken from the job's dependencies when the writer is built. The already-sent and sent sets exist
 * only if their setters are called before save, and an unset set is left out of the report.
 */
package com.alvilia.imogen.builder;

import com.alvilia.collect.PathUtils;
import com.alvilia.collect.SortedArraySet;
import com.alvilia.imogen.Application;
import com.alvilia.imogen.BuildTool;
import com.alvilia.imogen.NamedValue2;
import com.alvilia.imogen.Resource;
import com.alvilia.imogen.Tool;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.builtin.TtyBuffer;
import com.alvilia.imogen.builder.jobs.BuildJob;
import com.alvilia.imogen.builder.slaves.Worker;
import com.alvilia.imogen.io.StreamUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public final class BuildReportWriter {
	// Workspace
	private Workspace workspace;
	
	private Worker worker;
	
	// The job we're currently running
	private BuildJob job;
	
	// Sets we use for bookkeeping
	private Set sent;
	private Set required;
	private Set alreadySent;
	
	public BuildReportWriter(final Workspace workspace, final Worker worker, final BuildJob job) {
		this.workspace = workspace;
		this.worker = worker;
		this.job = job;
		
		final SortedArraySet dependencies = job.collectDependencies();
		
		// The dependencies are copied into a TreeSet so the required list is written in sorted
		// order; its elements must be mutually comparable or adding them throws.
		required = new TreeSet();
		required.addAll(dependencies);
	}
	
	public final void setAlreadySent(final Set already) {
		// Both setters copy into a new sorted set, so later changes to the caller's set do not
		// reach the report and the entries print in order.
		this.alreadySent = new TreeSet();
		this.alreadySent.addAll(already);
	}
	
	public final void setSent(final Set sent2) {
		this.sent = new TreeSet();
		this.sent.addAll(sent2);
	}
	
	/**
	* Write the job description as XML to a file.
	*/
	public final void save(final TtyBuffer tty, final String file) {
		FileOutputStream fos = null;
		
		try {
			// The parent directory is created first so that opening the stream does not fail on a
			// missing path.
			final String dir = PathUtils.directoryWithSlash(file);
			PathUtils.createDirectories(dir);
			
			fos = new FileOutputStream(file);
			final PrintStream ps = new PrintStream(fos);
			
			write(tty, ps);
			// Closing the PrintStream flushes its buffered output; fos is closed again quietly in
			// finally, which also covers a failure before the PrintStream exists.
			StreamUtils.closeQuietly(ps);
		} catch (IOException e) {
			// An IOException is printed to standard output rather than thrown, so a failed save
			// does not stop the caller.
			System.out.println("Error saving " + file + ": " + e);
		} finally {
			StreamUtils.closeQuietly(fos);
		}
	}
	
	private void write(final TtyBuffer tty, final PrintStream ps) {
		ps.println("<?xml version=\"1.0\"?>");
		ps.println("<remote-job>");
		
		// Job name and version
		ps.println("\t<name>" + job.getLabel() + "</name>");
		// The version is written only for jobs that cannot be split, in hexadecimal.
		if (!job.isSplittable()) {
			ps.println("\t<version>" + Long.toHexString(job.getVersion().longValue()) + "</version>");
		}
		
		// Include inputs data
		ps.println("\t<inputs>");
		final List l = job.getInputs();
		final Iterator li = l.iterator();
		while (li.hasNext()) {
			final NamedValue2 r = (NamedValue2) li.next();
			// Each input's checksum comes from the resource held as its value, while the name and
			// text come from the pair itself.
			ps.println("\t\t"
				+ "<resource name=\""
				+ r.getName()
				+ "\" checksum=\""
				+ checksumOf(r.getValue())
				+ "\">"
				+ r.getValueText()
				+ "</resource>");
		}
		ps.println("\t</inputs>");
		
		// Include outputs data
		ps.println("\t<outputs>");
		final List l2 = job.getOutputs();
		final Iterator li2 = l2.iterator();
		while (li2.hasNext()) {
			final NamedValue2 r = (NamedValue2) li2.next();
			ps.println("\t\t" + "<resource name=\"" + r.getName() + "\">" + r.getValueText() + "</resource>");
		}
		ps.println("\t</outputs>");
		
		ps.println("\t<workspace>" + workspace.getWorkspacePath() + "</workspace>");
		
		// Environment data
		ps.println("\t<environment>" + job.getEnvironment() + "</environment>");
		
		final BuildTool ts = job.getToolSet();
		// Without a tool set, both relocation elements are left out.
		if (ts != null) {
			ps.println("\t<relocate>" + ts.getRelocation().name() + "</relocate>");
			ps.println("\t<prelocate>" + ts.getPrelocation().name() + "</prelocate>");
		}
		
		String semantics = job.describe();
		ps.println("\t<cwd>" + semantics + "</cwd>");
		
		ps.println("\t<steps>");
		for (Iterator i = job.commands.iterator(); i.hasNext();) {
			final Tool c = (Tool) i.next();
			ps.println("\t\t<step>");
			ps.println("\t\t\t<command>" + c.getCommand() + "</command>");
			ps.println("\t\t\t<arguments>" + c.getArguments() + "</arguments>");
			if (c.isIgnoreFail()) {
				ps.println("\t\t\t<ignorefail>true</ignorefail>");
			}
			ps.println("\t\t</step>");
		}
		ps.println("\t</steps>");
		
		// The worker this job was run on
		if (worker != null) {
			ps.println("\t<worker>" + worker.getName() + "</worker>");
		}
		
		// A null set produces no element at all, not an empty one.
		writeSet(alreadySent, "already-sent", ps);
		writeSet(required, "required", ps);
		writeSet(sent, "sent", ps);
		
		// Write error code
		if (tty != null) {
			ps.println("\t<error>" + tty.getErrorCode() + "</error>");
			ps.println("\t<tty>");
			tty.printTo(ps);
			ps.println("\t</tty>");
		}
		
		ps.println("</remote-job>");
	}
	
	// Write XML for a set
	private void writeSet(final Set set, final String rel, final PrintStream ps) {
		if (set == null) {
			return;
		}
		
		ps.println("\t<" + rel + ">");
		final Iterator i = set.iterator();
		while (i.hasNext()) {
			final Resource r = (Resource) i.next();
			ps.println("\t\t" + "<resource checksum=\"" + checksumOf(r) + "\">" + r.getFullName() + "</resource>");
		}
		ps.println("\t</" + rel + ">");
	}
	
	// Tiny utility to get at the checksum
	private static String checksumOf(final Resource r) {
		final Long count = r.getCount();
		// A null or zero count logs a warning and writes "0" so the report is still produced;
		// otherwise the count is written in hex, e.g. 255 becomes "ff".
		if ((count == null) || (count.longValue() == 0)) {
			Application.getInstance().warn("Checksum of " + r + " was " + count);
			return "0";
		}
		
		return Long.toHexString(count.longValue());
	}
}
