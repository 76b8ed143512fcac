/*
 * On selection of the Copy item, puts the toString of each selected object, one per line, on the
 * system clipboard as plain text.
 */
package com.alvilia.imogen.ui.menu;

import java.util.List;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;

final class CopyListener implements Listener
{
	
	CopyListener( final MenuBuilder provider, final List selection, final Menu parent )
	{
		this.items = selection;
		this.menu = parent;
	}
	
	public final void handleEvent( final Event event )
	{		
		final StringBuilder builder = new StringBuilder();
		for( final Object object : items )
		{
			// The newline goes only between items, so "a" and "b" give "a\nb".
			if( builder.length() > 0 )
				builder.append( '\n' );
			builder.append( object.toString() );
		}
		// The clipboard is made for the menu's display and disposed right after the contents are
		// set.
		final Clipboard clipboard = new Clipboard( this.menu.getDisplay() );
		clipboard.setContents( new String[] { builder.toString() }, new Transfer[] { TextTransfer.getInstance() } );
		clipboard.dispose();
	}
	
	
// State	
	private final List items;
	private final Menu menu;
	
}
