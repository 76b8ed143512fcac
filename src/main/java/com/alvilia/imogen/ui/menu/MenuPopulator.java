/*
 * Callback that adds items to a menu for a selection; ActionRegistry picks implementations by the
 * classes of the selected objects.
 */
package com.alvilia.imogen.ui.menu;

import java.util.List;

import org.eclipse.swt.widgets.Menu;

public interface MenuPopulator
{
	
	void populate( Menu menu, List items );
	
}
