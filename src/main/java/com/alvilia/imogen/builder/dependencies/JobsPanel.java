/*
 * Sortable full-row-selection table of the jobs in a JobList, with six columns running from a
 * status icon to the result. The four status images are loaded once here and kept in
 * package-visible fields that column classes in this package can read.
 */
package com.alvilia.imogen.builder.dependencies;

import com.alvilia.imogen.builder.Builder;
import com.alvilia.imogen.builder.jobs.JobList;
import com.alvilia.imogen.ui.ColumnSpec;
import com.alvilia.imogen.ui.ContextMenuListener;
import com.alvilia.imogen.ui.Images;
import com.alvilia.imogen.ui.SortableTableView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public final class JobsPanel extends SortableTableView {
	Builder builder;
	Image tickImage;
	Image exclamationImage;
	Image hourglassImage;
	Image lightningImage;
	
	public JobsPanel(final Composite parent, final Builder builder) {
		super(parent, SWT.FULL_SELECTION);
		this.builder = builder;
		c(true);
		tickImage = Images.get("tick.png");
		exclamationImage = Images.get("exclamation.png");
		hourglassImage = Images.get("hourglass.png");
		lightningImage = Images.get("lightning.png");
		// The ContextMenuListener is built with this panel, and no reference to it is kept here.
		new ContextMenuListener(this);
	}

	@Override
	protected Object[] loadItems() {
		// The object returned by x() must be a JobList, or this cast throws a ClassCastException.
		return ((JobList) x()).getJobs();
	}
	
	@Override
	protected ColumnSpec[] createColumns() {
		return new ColumnSpec[] {
				new StatusIconColumn(this, " ", 24),
				new NameColumn(this, "Job", 240),
				new DescriptionColumn(this, "Reason", 220),
				new TargetColumn(this, "Waiting For", 100),
				new DurationColumn(this, "Time Taken", 100),
				new StatusColumn(this, "Result", 100)
				
		};
	}
}
