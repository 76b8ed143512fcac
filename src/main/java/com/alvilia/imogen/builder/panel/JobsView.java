/*
 * Table view of the WorkerPool's build entries, with columns for icon, host, task, status, time
 * and progress. It registers as a listener on the pool. Each added, removed or changed callback is
 * queued to the display thread with asyncExec, and rows come from the pool's worker array.
 */
package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.builder.remote.BuildInfo;
import com.alvilia.imogen.builder.remote.WorkerListener;
import com.alvilia.imogen.builder.remote.WorkerPool;
import com.alvilia.imogen.ui.ColumnDefinition;
import com.alvilia.imogen.ui.ColumnTable;
import com.alvilia.imogen.ui.ContextMenuHandler;
import com.alvilia.imogen.ui.Images;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public final class JobsView extends ColumnTable implements WorkerListener {
    WorkerPool queue;
	Image hourglassImage;
	Image lightningImage;

	public JobsView(Composite parent, WorkerPool queue) {
		// Allows multiple selected rows, highlighted across their full width.
		super(parent, SWT.MULTI | SWT.FULL_SELECTION);
		this.queue = queue;
		hourglassImage = Images.loadImage("hourglass.png");
		lightningImage = Images.loadImage("lightning.png");
		
		setAlwaysSorted(true);
		this.setInput(queue);

		// With a null queue, no pool listener or dispose listener is registered.
		if (queue != null) {
			queue.addListener(this);
			getControl().addDisposeListener(new PanelDisposeListener(this));
		}
		new ContextMenuHandler(this);
	}
	
	@Override
	protected final ColumnDefinition[] createColumns() {
		return new com.alvilia.imogen.ui.ColumnDefinition[] {
				new StatusIconColumn(this, "", 40),
				new TitleColumn2(this, "Host", 180),
				new OwnerColumn(this, "Task", 240),
				new StatusColumn(this, "Status", 100),
				new TimeColumn(this, "Time Taken", 80),
				new ProgressColumn(this, "Progress", 80)
		};
	}
	
	/**
	 * asyncExec returns without waiting, so the calling worker thread is never blocked by the UI.
	 */
	public final void onAdded(final BuildInfo item) {
		display.asyncExec(new ShowBuildTask(this, item));		
	}
	
	public final void onRemoved(final BuildInfo item) {
		display.asyncExec(new ShowBuildRunnable(this, item));		
	}

	public final void onChanged(final BuildInfo item) {
		display.asyncExec(new BuildInfoRefresher(this, item));		
	}
	
	@Override
	protected final Object[] getItems() {
		// Rows are read fresh from the pool's current worker array.
		return queue.getWorkerArray();
	}
}
