/*
 * Writes a text report of a build job's whole dependency tree to a file the user picks. The save
 * handler opens a file dialog and proposes a file name built from the job label. It then walks the
 * tree with a recursive dump that prints, for each job, its command hash and environment, and for
 * each dependency either a checksum or the producing job's version. A set of jobs already printed,
 * shared across the recursion, makes each job expand once. IOException and BuildException are
 * caught, and their stack traces, joined by newlines, go into the error text.
 */
package com.alvilia.imogen.builder.dependencies;

import com.alvilia.imogen.Resource;
import com.alvilia.imogen.builder.jobs.BuildJob;
import com.alvilia.imogen.errors.BuildException;
import com.alvilia.collect.StringList;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.a.a.c.q;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.FileDialog;

final class DependencyReportAction extends SelectionAdapter {
  private final BuildJob command;
  private DependencyDialog owner;

  DependencyReportAction(DependencyDialog owner, BuildJob command) {
    this.owner = owner;
    this.command = command;
  }

  public final void widgetSelected(SelectionEvent e) {
    FileDialog dialog = new FileDialog(this.owner.shell, 8192);

    String[] extensions = new String[2];

    extensions[0] = "*.txt";
    extensions[1] = "*.*";
    dialog.setFilterExtensions(extensions);

    String[] names = new String[2];
    names[0] = "Text Files (*.txt)";
    names[1] = "All Files (*.*)";
    dialog.setFilterNames(names);
    // Slashes, backslashes and colons in the label become underscores so the result is one file
    // name. For example, the label "lib/core:debug" gives "lib_core_debug_dependencies.txt".
    dialog.setFileName(this.command.getLabel().replace('/', '_').replace('\\', '_').replace(':', '_') + "_dependencies.txt");

    dialog.setText("Save Report");
    // open returns null when the dialog is cancelled, and then nothing is written.
    String filename = dialog.open();

    if (filename != null)
      try {
        // PrintWriter(String) throws FileNotFoundException, a subclass of IOException, so a bad
        // path ends up in the first catch.
        PrintWriter pw = new PrintWriter(filename);
        try {
          Set active = new HashSet();
          dumpDependencies(this.command, pw, 0, active);
        } finally {
          // Closing in the finally block flushes and releases the file even when the walk throws
          // BuildException.
          pw.close();
        }
        q.c(this.owner.shell, "Dependencies Saved", "The full list of dependencies was successfully saved to " + filename);
      } catch (IOException ioe) {
        q.b(this.owner.shell, "Error Saving", "An error occurred saving to " + filename + ":\n\n" + new StringList(ioe.getStackTrace()).join("\n"));
      } catch (BuildException be) {
        q.b(this.owner.shell, "Error Saving", "An error occurred saving to " + filename + ":\n\n" + new StringList(be.getStackTrace()).join("\n"));
      }
  }

  /**
   * Prints one job at the given depth, then each of its dependencies. active collects every job
   * printed and is never cleared, so a job reached by two paths is expanded only where it first
   * appears.
   */
  private void dumpDependencies(BuildJob job, PrintWriter pw, int indent, Set active) throws BuildException {
    active.add(job);

    StringBuilder sb = new StringBuilder();
    // Two spaces per level, so indent 2 puts four spaces before each line.
    for (int i = 0; i < indent; ++i) {
      sb.append("  ");
    }

    pw.println(sb + "Dependencies of " + job + ":");
    // The command hash is printed in hex, so 255 prints as ff.
    pw.println(sb + "Commands: " + Long.toHexString(job.commands.getHash()) + " [" + job.commands + "], ENV = [" + job.commands.getEnvironment() + "]");

    // The TreeSet sorts dependencies by their natural order, which keeps the report order stable.
    // The resources must therefore be comparable with each other.
    SortedSet set = new TreeSet(job.collectDependencies());
    Iterator i = set.iterator();

    while (i.hasNext()) {
      Resource r = (Resource)i.next();
      BuildJob depJob = r.getJob();

      // A resource with no job gets its checksum printed. One with a job gets that job's version,
      // and then a nested dump or a back reference.
      if (depJob == null) {
        pw.println(sb + r.getFullName() + ": Checksum #" + Long.toHexString(r.getCount().longValue()));
      } else {
        pw.println(sb + r.getFullName() + ": Version #" + Long.toHexString(depJob.getVersion().longValue()) + " [" + depJob + "]");

        // jobs already written are only referenced, which also stops on cycles
        if (!active.contains(depJob))
          dumpDependencies(depJob, pw, indent + 1, active);
        else
          pw.println(sb + "(see above)");
      }
    }
  }
}
