/*
 * Progress-dialog step for KickWorkersAction: each item is cast to a BuildInfo and its thread is
 * started.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.builder.remote.BuildInfo;
import com.alvilia.imogen.ui.ProgressDialogRunner;

import org.eclipse.swt.widgets.Shell;

final class JobRunAction extends ProgressDialogRunner {
	JobRunAction(KickWorkersAction owner, final Shell shell) { super(shell); }

	@Override
	public final void processItem(final Object item) {
		BuildInfo build = (BuildInfo)item;
		build.startThread();
	}
}
