/*
 * Adds a Filter item to a context menu. The item is enabled only when exactly one entry is
 * selected, and its action gets this contributor, the menu's display and the selection list.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.ui.Images;
import com.alvilia.imogen.ui.menu.MenuPopulator;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public final class FilterMenuContributor implements MenuPopulator
{
	BuildRunner builder;
	
	public FilterMenuContributor(BuildRunner builder)
	{
		this.builder = builder;
	}
	
	public final void populate(Menu menu, List selected)
	{
		final Display display = menu.getDisplay();
		
		MenuItem filter = new MenuItem(menu, SWT.PUSH);
		filter.setImage(Images.loadImage("magnifier.png"));
		filter.setText("Filter");
		// With no entries or several selected, the item still appears but is disabled.
		filter.setEnabled(selected.size() == 1);
		filter.addListener(SWT.Selection, new ShowFirstListener(this, display, selected));
	}
}
