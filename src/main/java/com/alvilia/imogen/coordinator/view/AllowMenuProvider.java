/*
 * Contributes an Allow push item each time a menu is populated; the provider keeps no fields, so
 * every call starts from scratch.
 */
package com.alvilia.imogen.coordinator.view;

import com.alvilia.imogen.ui.Images;
import com.alvilia.imogen.ui.menu.MenuPopulator;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Adds a single "Allow" item, which passes the selected list to ReleaseSlavesListener.
 */
public final class AllowMenuProvider implements MenuPopulator
{
	@Override
	public final void populate(Menu menu, List slaves)
	{
		MenuItem allowItem = new MenuItem(menu, SWT.PUSH);
		allowItem.setText("Allow");
		allowItem.setImage(Images.loadImage("accept.png"));
		// Each item gets its own listener, bound to this call's list.
		allowItem.addSelectionListener(new ReleaseSlavesListener(this, slaves));
	}
}
