/*
 * Implementations add their own items to a context menu for the selected objects.
 */
package com.alvilia.imogen.ui.contextmenu;

import java.util.List;

import org.eclipse.swt.widgets.Menu;

public interface MenuContributor
{
	public void contribute(Menu menu, List selection);
}
