/*
 * Button listener that asks for a file and writes a text report of a job's dependency tree to it.
 * It reports success or failure in a message dialog. widgetSelected opens the save dialog with a
 * file name built from the job name. writeDependencies then walks the tree depth first, printing
 * each job's command checksum and each dependency file with its own checksum or its producing
 * job's version. A set of handled jobs, shared across the recursion, stops any job's subtree from
 * being printed twice.
 */
package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.util.XmlLineList;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.FileDialog;

final class SaveDependenciesListener extends SelectionAdapter
{
	private DependencyWindow view;
    private final Job target;

    SaveDependenciesListener(DependencyWindow view, Job target)
    {
        this.view = view;
        this.target = target;
    }

    @Override
    public final void widgetSelected(SelectionEvent evt)
    {
        FileDialog fd = new FileDialog(view.shell, SWT.SAVE);
        fd.setFilterExtensions(new String[] { "*.txt", "*.*" });
        fd.setFilterNames(new String[] { "Text Files (*.txt)", "All Files (*.*)" });
        // Slashes, backslashes and colons become underscores, so "lib/core:debug" gives
        // "lib_core_debug_dependencies.txt".
        fd.setFileName(target.getName().replace('/', '_').replace('\\', '_').replace(':', '_') + "_dependencies.txt");
        fd.setText("Save Report");
        // open returns null when the dialog is cancelled, and then nothing is written.
        String path = fd.open();
        if (path != null)
        {
            PrintWriter writer = null;
            try
            {
                writer = new PrintWriter(path);

                // Shared by every recursive call, so a job reached twice is expanded only once.
                Set handledJobs = new HashSet();
                writeDependencies(target, writer, 0, handledJobs);
                // PrintWriter does not throw on write errors, so checkError after close is the
                // only way to detect a failed write. The failure is raised as an IOException so it
                // reaches the same error dialog.
                writer.close();
                if (writer.checkError())
                {
                    throw new IOException("Writing the report to " + path + " failed");
                }

                MessageDialog.openInformation(view.shell, "Dependencies Saved", 
                               "The full list of dependencies was successfully saved to " + path);
            }
            catch (IOException ex)
            {
                MessageDialog.openError(view.shell, "Error Saving", "An error occurred saving to " + path + ":\n\n" + new XmlLineList(ex.getStackTrace()).join("\n"));
            }
            catch (BuildException ex)
            {
                MessageDialog.openError(view.shell, "Error Saving", "An error occurred saving to " + path + ":\n\n" + new XmlLineList(ex.getStackTrace()).join("\n"));
            }
            finally
            {
                // Closing again here covers the exception paths; closing an already closed
                // PrintWriter has no effect.
                if (writer != null)
                {
                    writer.close();
                }
            }
        }
    }
    
    /**
     * Prints a job header and its dependency files at the given depth, recursing into each file's
     * producing job.
     */
    private void writeDependencies(Job job, PrintWriter writer, int indent, Set handledJobs)
    {
        // The job is marked before its files are walked, so a cycle back to it prints "(see
        // above)" instead of recursing forever.
        handledJobs.add(job);
        StringBuilder indentation = new StringBuilder();
        // Two spaces per level, so an indent of 2 gives a four-space prefix.
        for (int level = 0; level < indent; level++ ) indentation.append("  ");
        String prefix = indentation.toString();
        writer.println(prefix + "Dependencies of " + job + ":");
        writer.println(prefix + "Commands: " + Long.toHexString(job.commands.checksum()) + " [" + job.commands + "], ENV = [" + job.commands.getTool() + "]");
        // A TreeSet sorts the dependency files by natural order and drops duplicates, so the files
        // must be mutually comparable.
        Set dependencyFiles = new TreeSet(job.getAllDependencies());
        for (Iterator iter = dependencyFiles.iterator(); iter.hasNext();)
        {
            BuildFile file = (BuildFile)iter.next();
            Job subJob = file.getJob();
            if (subJob == null)
            {
                // A file with no producing job prints its getLimit value in hex as the checksum,
                // so 255 prints as "ff".
                writer.println(prefix + file.getFullPath() + ": Checksum #" + Long.toHexString(file.getLimit().longValue()));
            }
            else
            {
                writer.println(prefix + file.getFullPath() + ": Version #" + Long.toHexString(subJob.getVersion().longValue()) + " [" + subJob + "]");
                // The file line is printed either way; only the nested expansion is skipped for a
                // job already handled.
                if (!handledJobs.contains(subJob))
                {
                    writeDependencies(subJob, writer, indent + 1, handledJobs);
                }
                else
                {
                    writer.println(prefix + "(see above)");
                }
            }
        }
    }
}
