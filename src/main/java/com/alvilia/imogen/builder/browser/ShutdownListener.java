/*
 * When the chooser's shell is disposed, stops the session job queue the dialog started, then
 * closes its WorkerFinder and shuts down its WorkerPool.
 */
package com.alvilia.imogen.builder.browser;

import com.alvilia.imogen.builder.BuildSession;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

final class ShutdownListener implements DisposeListener {

	private SlaveChooserDialog dialog;
	private final BuildSession project;

	ShutdownListener(SlaveChooserDialog dialog, BuildSession builder) {
		this.dialog = dialog;
		this.project = builder;
	}

	public final void widgetDisposed(DisposeEvent evt) {
		this.project.getJobQueue().stop();
		this.dialog.peerFinder.close();
		this.dialog.peerPool.shutdown();
	}
}
