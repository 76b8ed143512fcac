package com.alvilia.imogen.ui;

import com.alvilia.imogen.builder.Task;
import com.alvilia.imogen.builder.TimeoutScheduler;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.widgets.Control;

/**
 * Periodically queues a PeriodicRedrawTask on the page's display and reschedules itself through
 * TimeoutScheduler until the shell is disposed. The constructor starts the first round
 * immediately. setControl and setDrawable keep just one target at a time, clearing the other.
 */
public final class RedrawTicker implements Task {
	Control control;
	StructuredViewer drawable;

	AbstractPageView page;

	private Runnable redrawTask;
	private int framesPerSecond;

	public RedrawTicker(AbstractPageView page) {
		this.page = page;
		this.framesPerSecond = 1;

		redrawTask = new PeriodicRedrawTask(this);
		this.run3();
	}

	public final void run3() {
		if (!page.isShellDisposed()) {
			page.runAsync(redrawTask);

			// The delay is integer milliseconds: 1 frame per second gives 1000 and 3 gives 333, so
			// framesPerSecond must be positive.
			TimeoutScheduler.getInstance().schedule(this, 1000 / this.framesPerSecond);
		}
	}

	public final void setControl(Control control) {
		this.control = control;
		this.drawable = null;
	}

	public final void setDrawable(StructuredViewer drawable) {
		this.control = null;
		this.drawable = drawable;
	}

	public final void setFramesPerSecond(int framesPerSecond) {
		this.framesPerSecond = framesPerSecond;
	}
}
