/*
 * Table viewer that acts as its own content and label provider for a job's dependency files. At
 * construction it builds two arrays: the job's direct dependencies in their given order, and a
 * sorted, duplicate-free set of every file reached by following each file's producing job
 * recursively. setSorted only chooses which array getElements returns and does not refresh the
 * viewer itself. The columns show the file path and either a hex value for files with no job or
 * the producing job's version in hex.
 */
package com.alvilia.imogen.builder.panel;

import java.util.HashSet;
import java.util.TreeSet;

import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.builder.job2.Job;

import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Table;

public final class DependencyTable extends TableViewer implements IStructuredContentProvider, ITableLabelProvider {
    private boolean showSorted;
    private Object[] items;
    private Object[] sortedItems;

    public DependencyTable(Table table, Job job) {
        super(table);
        showSorted = false;
        // Direct dependencies only, in the order the job returns them; this is the unsorted view.
        items = job.getAllDependencies().toArray();
        // TreeSet orders and deduplicates by BuildFile's natural ordering, so a file reached
        // through several jobs appears once.
        TreeSet<BuildFile> tree = new TreeSet<BuildFile>();
        // The treated set is shared across the recursion so each job is expanded at most once,
        // which also ends cycles between jobs.
        collectDependencies(job, tree, new HashSet<Job>());
        sortedItems = tree.toArray();
        setContentProvider((IContentProvider) this);
        setLabelProvider((IBaseLabelProvider) this);
        setUseHashlookup(true);
        setInput(job);
    }

    // Gathers the files of the job and, recursively, of the jobs producing them.
    private void collectDependencies(Job job, TreeSet<BuildFile> tree, HashSet<Job> treated) {
        treated.add(job);
        for (final Object element : job.getAllDependencies()) {
            final BuildFile file = (BuildFile) element;
            if (!tree.contains(file)) {
                tree.add(file);
                // Example: job A needs f1, made by job B, and B needs f2 with no job and f3 made
                // by A; the tree gets f1, f2 and f3, and A is not entered again.
                if (file.getJob() != null && !(treated.contains(file.getJob()))) {
                    collectDependencies(file.getJob(), tree, treated);
                }
            }
        }
    }

    /**
     * The input argument is ignored; the rows come from the arrays built in the constructor.
     */
    public final Object[] getElements(Object inputElement) {
        if (showSorted) {
            return sortedItems;
        }
        return items;
    }

    public void addListener(ILabelProviderListener listener) {
    }

    public final String getColumnText(Object element, int col) {
        // A stack trace element fills column 0 only.
        if (element instanceof StackTraceElement) {
            if (col == 0) {
                return element.toString();
            }
            return "";
        }
        BuildFile file = (BuildFile) element;
        switch (col) {
            case 0:
                return file.getFullPath();
            case 1:
                if (file.getJob() == null) {
                    // A file without a producing job shows its getLimit value in hex, for example
                    // 255 gives "Checksum: #ff".
                    return "Checksum: #" + Long.toHexString(file.getLimit());
                }
                return "Version: #" + Long.toHexString(file.getJob().getVersion());
            default:
                return "-";
        }
    }

    public void removeListener(ILabelProviderListener listener) {
    }

    public boolean isLabelProperty(Object element, String property) {
        return false;
    }

    public void dispose() {

    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

    }

    public final Image getColumnImage(Object element, int col) {
        return null;
    }

    public final void setSorted(boolean sorted) {
        this.showSorted = sorted;
    }
}
