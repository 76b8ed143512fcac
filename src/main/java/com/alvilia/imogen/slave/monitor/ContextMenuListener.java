package com.alvilia.imogen.slave.monitor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Context menu listener for the slave list.
 */
final class ContextMenuListener implements Listener
{

	/** The window. */
	final SlaveMonitorWindow window;

	/** The display. */
	private final Display display;


	/**
	 * Instantiates a new context menu listener.
	 * 
	 * @param window The window
	 * @param display The display
	 */
	ContextMenuListener(SlaveMonitorWindow window, Display display)
	{
		this.window = window;
		this.display = display;
	}


	public final void handleEvent(Event e)
	{
		// selectedSlaves stays null until the first table selection event.
		if (this.window.selectedSlaves == null || this.window.selectedSlaves.isEmpty())
		{
			// no selection yet
			return;
		}
		// A fresh menu is built on every request and disposed after it closes, so item adapters
		// never outlive one popup.
		final Menu menu = new Menu(this.window.shell, SWT.POP_UP);
		for (SlaveAction action : this.window.actions)
		{
			final MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
			menuItem.setText(action.getName());

			menuItem.addSelectionListener(new ContextMenuItemAdapter(this, action));

		}
		menu.setLocation(e.x, e.y);
		menu.setVisible(true);
		// This nested event loop keeps dispatching events, including the item click, until the
		// menu hides.
		while (!menu.isDisposed() && menu.isVisible())
		{
			if (!this.display.readAndDispatch())
			{
				this.display.sleep();
			}
		}
		menu.dispose();
	}

}
