package com.alvilia.imogen.slave.actions;

import com.alvilia.imogen.slave.SlaveInfo;
import com.alvilia.imogen.slave.management.JmxClient;

import java.io.IOException;
import java.util.List;

import javax.management.JMException;
import javax.management.ObjectName;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;

final class RestartAction extends SlaveAction
{

	private final Menu menu;

	RestartAction(final SlaveMenuBuilder owner, final Shell shell, final List slaves, final Menu menu)
	{
		super(shell, slaves);
		this.menu = menu;
	}

	public final void widgetSelected(final SelectionEvent e)
	{
		runWithProgress("Restarting Slaves");
	}

	@Override
	final void perform(final org.eclipse.core.runtime.IProgressMonitor monitor, final SlaveInfo slave)
	{
		JmxClient client = null;
		try
		{
			monitor.setTaskName("Connecting to " + slave.getName());
			client = new JmxClient(slave.getMachine().getAddress());
			monitor.setTaskName("Restarting " + slave.getName());
			client.invoke(new ObjectName("Imogen Slave:id=slave"), "restart", null, null);
			client.close();
		}
		catch (IOException e)
		{
			// ignored
		}
		catch (JMException e)
		{
			// Connection errors are dropped without notice, while management errors open a message
			// box. Either way the next slave still runs.
			menu.getDisplay().syncExec(() -> MessageDialog.openError(menu.getShell(), e.getClass().getSimpleName(), "Remote Managment failure:" + e.getMessage()));
		}
		finally
		{
			if (client != null) {
				client.close();
			}
		}

	}

}
