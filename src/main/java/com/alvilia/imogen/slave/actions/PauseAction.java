package com.alvilia.imogen.slave.actions;

import com.alvilia.imogen.slave.SlaveInfo;
import com.alvilia.imogen.slave.management.JmxClient;

import java.io.IOException;
import java.util.List;

import javax.management.JMException;
import javax.management.ObjectName;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;

final class PauseAction extends SlaveAction
{

	private final boolean unpausing;
	private final Menu menu;

	PauseAction(final SlaveMenuBuilder owner, final Shell shell, final List slaves, final boolean unpausing,
			final Menu menu)
	{
		super(shell, slaves);
		this.unpausing = unpausing;
		this.menu = menu;
	}

	public final void widgetSelected(final SelectionEvent e)
	{
		if (unpausing) {
			runWithProgress("Unpausing Slaves");
		} else {
			runWithProgress("Pausing Slaves");
		}

	}

	@Override
	final void perform(final org.eclipse.core.runtime.IProgressMonitor monitor, final SlaveInfo slave)
	{
		JmxClient client = null;
		try
		{
			monitor.setTaskName("Connecting to " + slave.getName());
			client = new JmxClient(slave.getMachine().getAddress());
			if (unpausing) {
				monitor.setTaskName("Unpausing " + slave.getName());
			} else {
				monitor.setTaskName("Pausing " + slave.getName());
			}
			// Both modes invoke the same toggle operation. The unpausing flag only picks the
			// progress text, so the outcome depends on the slave's current state.
			client.invoke(new ObjectName("Imogen Slave:id=slave"), "togglePause", null, null);
			client.close();
		}
		catch (IOException e)
		{
			// Failures are shown in a dialog on the display thread and perform returns normally, so
			// the task goes on to the next slave.
			org.eclipse.core.runtime.Status report = new org.eclipse.core.runtime.Status(IStatus.ERROR, this.getClass().getSimpleName(), 0, e.getMessage(), e);
			menu.getDisplay().syncExec(() -> org.eclipse.jface.dialogs.ErrorDialog.openError(menu.getShell(), e.getClass().getSimpleName(), "Transmission failure", report));
		}
		catch (JMException e)
		{
			org.eclipse.core.runtime.Status report = new org.eclipse.core.runtime.Status(IStatus.ERROR, this.getClass().getSimpleName(), 0, e.getMessage(), e);
			menu.getDisplay().syncExec(() -> org.eclipse.jface.dialogs.ErrorDialog.openError(menu.getShell(), e.getClass().getSimpleName(), "Remote Managment failure", report));
		}
		finally
		{
			// Client stays null when the connection itself fails, so nothing is closed then.
			if (client != null) {
				client.close();
			}
		}

	}

}
