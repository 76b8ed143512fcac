package com.alvilia.imogen.slave.actions;

import com.alvilia.imogen.slave.SlaveInfo;

import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.widgets.Shell;

/**
 * Menu action that is performed on each of a list of slaves under a progress dialog.
 */
public abstract class SlaveAction extends SelectionAdapter {

	private Shell shell;
	/**
	 * ActionTask reads this list directly and calls perform once for each element, in list order.
	 */
	List slaves;
	

	public SlaveAction(Shell shell, List slaves) {
		this.shell = shell;
		this.slaves = slaves;
	}

	abstract void perform(org.eclipse.core.runtime.IProgressMonitor monitor, SlaveInfo slave);
	
	/**
	 * Any exception from the progress run is printed and shown to the user in an error dialog;
	 * the caller is not told the action failed.
	 */
	protected final void runWithProgress(String message) {
		try {
			final org.eclipse.jface.dialogs.ProgressMonitorDialog pmd = new org.eclipse.jface.dialogs.ProgressMonitorDialog(getShell());
			pmd.run(true, true, new ActionTask(this, message));
		} catch (Exception e) {
			e.printStackTrace();
			Throwable cause = e;
			if (e instanceof java.lang.reflect.InvocationTargetException && e.getCause() != null) {
				cause = e.getCause();
			}
			org.eclipse.jface.dialogs.MessageDialog.openError(getShell(), message, "The action failed: " + cause);
		}
	}

	final Shell getShell() {
		return shell;
	}

}
