/*
 * Adds context menu items for any selection: "Copy" always, and before it "Full Text" when exactly
 * one item is selected and its text exceeds 120 characters.
 */
package com.alvilia.imogen.ui.contextmenu;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public final class ListMenuContributor implements MenuContributor
{
	public void contribute(Menu menu, List selection)
	{
		if (selection.size() == 1)
		{
			String text = selection.get(0).toString();
			
			// A single 121-character item gets both entries; one of 120 gets only Copy.
			if (text.length() > 120)
			{
				MenuItem item = new MenuItem(menu, SWT.PUSH);
				item.setText("Full Text");
				item.addListener(SWT.Selection, new FullTextListener(this, menu, text));
			}
		}
		
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText("Copy");
		item.addListener(SWT.Selection, new CopyListener(this, selection, menu));
	}
}
