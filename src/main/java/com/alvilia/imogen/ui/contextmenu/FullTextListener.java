/*
 * Opens a new FullTextDialog over the menu's shell each time the item is selected, showing the
 * stored text under the title "Full Text" with a hint to press Escape.
 */
package com.alvilia.imogen.ui.contextmenu;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;

final class FullTextListener implements Listener
{
    private final Menu menu;
    private final String text;

	FullTextListener(ListMenuContributor listMenuContributor, Menu menu, String text)
	{
        this.menu = menu;
        this.text = text;
	}

	public void handleEvent(Event event)
	{
		FullTextDialog dialog = new FullTextDialog(this, menu.getShell(), SWT.NO_TRIM, true, false, true, false, "Full Text", "Press Escape To Dismiss", text);
		dialog.open();
	}
}
