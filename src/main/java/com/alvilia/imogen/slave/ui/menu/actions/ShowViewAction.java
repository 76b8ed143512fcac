/*
 * Shows a single status window for the slave from a menu selection. The first selection, or one
 * made after the window is gone, builds a shell holding a StatusPanel, and later selections just
 * bring it to the front. The window is torn down when either the tray item or the panel is
 * disposed.
 */
package com.alvilia.imogen.slave.ui.menu.actions;

import com.alvilia.imogen.slave.Slave;
import com.alvilia.imogen.slave.status.StatusPanel;

import java.io.IOException;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

public final class ShowViewAction extends SelectionAdapter
{
	/**
	 * Package-private so ShellDisposeListener can dispose and clear it.
	 */
	Shell shell;
	private Slave slave;
	
	public ShowViewAction(Slave slave)
	{
		this.slave = slave;
	}
	
	public final void widgetSelected(SelectionEvent e)
	{
		try
		{
			if (shell == null || shell.isDisposed())
			{
				shell = new Shell(Display.getDefault());
				FillLayout fillLayout = new FillLayout();
				shell.setLayout(fillLayout);
				
				StatusPanel statusPanel = new StatusPanel(shell, 0);
				statusPanel.showSlave(slave);
	
				shell.open();
				
				// Closing either the monitor or the panel disposes the shell
				final ShellDisposeListener listener = new ShellDisposeListener(this);
				final Widget trayItem = slave.getMonitor().getTrayItem();
				trayItem.addDisposeListener(listener);
				statusPanel.addDisposeListener(listener);
				// When the shell goes, the listener is removed from the tray item, which can
				// outlive the shell. A tray item that is already disposed is left alone.
				shell.addDisposeListener(new DisposeListener()
				{
					public void widgetDisposed(DisposeEvent event)
					{
						if (!trayItem.isDisposed())
						{
							trayItem.removeDisposeListener(listener);
						}
					}
				});
			}
			else
			{
				shell.forceActive();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			if (shell != null)
				shell.dispose();
		}
	}
}
