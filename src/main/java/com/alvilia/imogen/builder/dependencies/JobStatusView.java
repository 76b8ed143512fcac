/*
 * A sortable table with one row per worker in a pool, with columns for icon, host, task, status,
 * time taken and progress. The pool is the view's input, and loadItems takes the rows from it. The
 * view also registers as the pool's listener, so worker changes arrive as callbacks. Those
 * callbacks may come from other threads, so each one only posts a runnable to the display thread
 * with asyncExec.
 */
package com.alvilia.imogen.builder.dependencies;

import com.alvilia.imogen.ui.ColumnSpec;
import com.alvilia.imogen.ui.Images;
import com.alvilia.imogen.ui.SortableTableView;
import com.alvilia.imogen.builder.slaves.Worker;
import com.alvilia.imogen.builder.slaves.WorkerListener;
import com.alvilia.imogen.builder.slaves.WorkerPool;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public final class JobStatusView extends SortableTableView implements WorkerListener {
    WorkerPool provider;
    /**
     * Loaded once in the constructor and kept on the view, so the column objects, each built with
     * this view, can reach them.
     */
    Image hourglassImage;
    Image lightningImage;

    public JobStatusView(Composite parent, WorkerPool provider) {
        super(parent, 65538);
        this.provider = provider;
        this.hourglassImage = Images.get("hourglass.png");
        this.lightningImage = Images.get("lightning.png");
        this.setHeaderVisible(true);
        this.setInput(provider);
        // The listener and the table dispose listener are only registered when a pool is given.
        if(provider != null) {
            provider.addListener(this);
            this.getTable().addDisposeListener(new TableDisposeListener(this));
        }

    }

    @Override
    protected final ColumnSpec[] createColumns() {
        // The array order sets the on-screen column order; each column gets header text and a
        // starting width, for example 240 for the task column.
        ColumnSpec[] cols = new ColumnSpec[]{new JobIconColumn(this, "", 40), new JobAddressColumn(this, "Host", 180), new JobNameColumn(this, "Task", 240), new JobSizeColumn(this, "Status", 100), new JobDurationColumn(this, "Time Taken", 80), new PercentColumn(this, "Progress", 80)};
        return cols;
    }

    public final void workerAdded(Worker worker) {
        // asyncExec returns at once, so the pool's calling thread never waits on the UI.
        this.display.asyncExec(new JobRefreshRunnable(this, worker));
    }

    public final void workerUpdated(Worker worker) {
        this.display.asyncExec(new JobAddRunnable(this, worker));
    }

    public final void workerRemoved(Worker worker) {
        this.display.asyncExec(new ViewDisposeRunnable(this, worker));
    }

    @Override
    protected final Object[] loadItems() {
        return provider.getWorkerArray();
    }
}
