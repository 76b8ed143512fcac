/*
 * Base class for batch actions: a subclass implements processItem, and runWithProgress drives it
 * over a collection inside a JFace progress dialog through ItemProcessingTask. onComplete is an
 * optional hook that is empty by default.
 */
package com.alvilia.imogen.ui;

import java.util.Collection;

import org.eclipse.swt.widgets.Shell;

public abstract class ProgressDialogRunner {

	private Shell shell;

	public ProgressDialogRunner(Shell shell) {
		this.shell = shell;
	}

	public void onComplete() {

	}

	public abstract void processItem(Object item);

	/**
	 * Exceptions are printed and shown in an error dialog; the caller gets no failure signal.
	 */
	public final void runWithProgress(String label, Collection collection) {
		try {
			// The arguments are fork false and cancelable true: the task runs on the calling UI
			// thread, and the dialog's Cancel button stops it between items.
			new org.eclipse.jface.dialogs.ProgressMonitorDialog(this.shell).run(false, true, new ItemProcessingTask(this, label, collection));
		} catch (Exception exception) {
			exception.printStackTrace();
			Throwable cause = exception;
			// Unwraps the exception thrown by processItem so the error text names it.
			if (exception instanceof java.lang.reflect.InvocationTargetException && exception.getCause() != null) {
				cause = exception.getCause();
			}
			org.eclipse.jface.dialogs.MessageDialog.openError(this.shell, label, "The action failed: " + cause);
		}
	}
}
