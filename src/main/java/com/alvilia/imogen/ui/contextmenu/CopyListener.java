/*
 * On menu selection, copies the toString of each selected item to the system clipboard as plain
 * text, one per line. The selection list is held by reference, so it is read when the event fires,
 * not when the listener is made.
 */
package com.alvilia.imogen.ui.contextmenu;

import java.util.List;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;

final class CopyListener implements Listener
{
	private final List items;
	private final Menu menu;

	CopyListener(ListMenuContributor listMenuContributor, List selection, Menu menu)
	{
		this.items = selection;
		this.menu = menu;
	}

	public void handleEvent(Event event)
	{
		StringBuilder sb = new StringBuilder();
		for (Object object : items)
		{
			// Separators go only between items: "a" and "b" give "a\nb" with no trailing newline.
			if (sb.length() > 0)
			{
				sb.append('\n');
			}

			sb.append(object.toString());
		}
		
		Clipboard board = new Clipboard(menu.getDisplay());
		board.setContents(new String[] { sb.toString() }, new Transfer[] { TextTransfer.getInstance() });
		// The clipboard is created per event and disposed at once since it holds native resources.
		board.dispose();
	}
}
