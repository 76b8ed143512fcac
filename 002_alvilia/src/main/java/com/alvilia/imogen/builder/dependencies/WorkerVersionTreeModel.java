package com.alvilia.imogen.builder.dependencies;

import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Table;

import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.builder.jobs.BuildJob;

/**
 * Table model showing the checksum or version of each dependency of a job.
 */
public final class WorkerVersionTreeModel extends org.eclipse.jface.viewers.TableViewer implements org.eclipse.jface.viewers.IStructuredContentProvider, ITableLabelProvider {
	/**
	 * items keeps only the root's direct dependencies; sortedItems gathers every resource
	 * reachable through producing jobs, ordered by TreeSet, so resources must be mutually
	 * comparable.
	 */
	public WorkerVersionTreeModel(final Table tree, final BuildJob root) {
		super(tree);
		items = root.collectDependencies().toArray();
		TreeSet sorted = new TreeSet();
		collectItems(root, sorted, new HashSet());
		sortedItems = sorted.toArray();
		setContentProvider((org.eclipse.jface.viewers.IContentProvider) this);
		setLabelProvider((IBaseLabelProvider) this);
		setUseHashlookup(true);
		setInput(root);
	}
	
	/**
	 * Depth-first walk; existing marks visited jobs so dependency cycles end, and a resource
	 * already collected is not expanded again.
	 */
	private void collectItems(final BuildJob root, final TreeSet sorted, final HashSet existing) {
		existing.add(root);
		for (Iterator i = root.collectDependencies().iterator(); i.hasNext();) {
			final BuildFile item = (BuildFile) i.next();
			if (!sorted.contains(item)) {
				sorted.add(item);
				if (item.getJob() != null && !existing.contains(item.getJob())) {
					collectItems(item.getJob(), sorted, existing);
				}
			}
		}
	}

	@Override
	public Object[] getElements(final Object element) {
		if (sorted)
			return sortedItems;
		return items;
	}

	@Override
	public String getColumnText(final Object element, final int columnIndex) {
		if (element instanceof StackTraceElement) {
			if (columnIndex == 0)
				return element.toString();
			return "";
		}
		final BuildFile item = (BuildFile) element;
		switch (columnIndex) {
		case 0:
			return item.getFullPath();
		case 1:
			// A resource with no job shows its count in hex, e.g. 255 as Checksum: #ff.
			if (item.getJob() == null)
				return "Checksum: #" + Long.toHexString(item.getLimit());
			return "Version: #" + Long.toHexString(item.getJob().getVersion());
		default:
			return "-";
		}
	}

	public void dispose() {
	}

	public void inputChanged(org.eclipse.jface.viewers.Viewer viewer, Object oldInput, Object newInput) {
	}

	public Image getColumnImage(final Object element, final int columnIndex) {
		return null;
	}

	public void addListener(final ILabelProviderListener listener){}

	public boolean isLabelProperty(Object element, String property) {
		return false;
	}
	public void removeListener(final ILabelProviderListener listener){}
	
	public void setSorted(final boolean isSorted) {
		sorted = isSorted;
	}
	
	private boolean sorted = false;
	private Object[] items, sortedItems;
}
