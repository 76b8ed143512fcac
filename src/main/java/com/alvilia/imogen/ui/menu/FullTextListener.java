/*
 * Opens a FullTextDialog over the menu's shell showing the stored text when its item is selected;
 * MenuBuilder attaches it to the Full Text item.
 */
package com.alvilia.imogen.ui.menu;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;

final class FullTextListener implements Listener
{
		
	FullTextListener( final MenuBuilder provider, final Menu parent, final String body )
	{
		this.menu = parent;
		this.text = body;
	}
	
	public final void handleEvent( final Event event )
	{	
		// The dialog uses only the shell, title, message and text from these arguments, and a new
		// one is built on each selection.
		final FullTextDialog td = new FullTextDialog( this, this.menu.getShell(), 4, true, false, true, false, false, "Full Text", "Press Escape To Dismiss", this.text );
		td.open();
	}
	
	
// State
	private final Menu menu;	
	private final String text;

}
