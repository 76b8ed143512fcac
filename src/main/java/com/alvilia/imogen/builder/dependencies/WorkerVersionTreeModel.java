/*
 * Builds two arrays of a BuildJob's dependencies: the direct ones in collection order, and every
 * Resource reachable through the jobs behind them, sorted. d() returns one or the other depending
 * on setSorted. The label method gives each Resource's full name plus a hex checksum, or the hex
 * version of its job.
 */
package com.alvilia.imogen.builder.dependencies;

import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;

import org.a.a.a.aQ;
import org.a.a.a.bh;
import org.a.a.a.bn;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Table;

import com.alvilia.imogen.Resource;
import com.alvilia.imogen.builder.jobs.BuildJob;

/**
 * Table model showing the checksum or version of each dependency of a job.
 */
public final class WorkerVersionTreeModel extends org.a.a.a.j implements org.a.a.a.am, bn {
	public WorkerVersionTreeModel(final Table tree, final BuildJob root) {
		super(tree);
		items = root.collectDependencies().toArray();
		TreeSet sorted = new TreeSet();
		// Inside this constructor and collectItems, sorted is a local TreeSet that shadows the
		// boolean field of the same name. The TreeSet orders Resources by their natural ordering.
		collectItems(root, sorted, new HashSet());
		sortedItems = sorted.toArray();
		a((org.a.a.a.K) this);
		a((bh) this);
		c(true);
		n(root);
	}
	
	private void collectItems(final BuildJob root, final TreeSet sorted, final HashSet existing) {
		// existing records jobs already expanded, and sorted.contains skips resources already
		// collected, so shared or cyclic dependencies are expanded once and the recursion ends.
		existing.add(root);
		for (Iterator i = root.collectDependencies().iterator(); i.hasNext();) {
			final Resource item = (Resource) i.next();
			if (!sorted.contains(item)) {
				sorted.add(item);
				if (item.getJob() != null && !existing.contains(item.getJob())) {
					collectItems(item.getJob(), sorted, existing);
				}
			}
		}
	}

	@Override
	public Object[] d(final Object element) {
		if (sorted)
			return sortedItems;
		return items;
	}

	@Override
	public String a(final Object element, final int columnIndex) {
		// StackTraceElement rows show their text in column 0 only and are blank in every other
		// column.
		if (element instanceof StackTraceElement) {
			if (columnIndex == 0)
				return element.toString();
			return "";
		}
		final Resource item = (Resource) element;
		switch (columnIndex) {
		case 0:
			return item.getFullName();
		case 1:
			if (item.getJob() == null)
				return "Checksum: #" + Long.toHexString(item.getCount());
			return "Version: #" + Long.toHexString(item.getJob().getVersion());
		default:
			return "-";
		}
	}

	public void a_() {
	}

	public void a_(final Object newInput) {
	}

	public Image b(final Object element, final int columnIndex) {
		return null;
	}

	public void a(final aQ listener){}

	public void b(final aQ listener){}
	
	/**
	 * Only changes which array d() returns next; nothing is refreshed here.
	 */
	public void setSorted(final boolean isSorted) {
		sorted = isSorted;
	}
	
	private boolean sorted = false;
	private Object[] items, sortedItems;
}
