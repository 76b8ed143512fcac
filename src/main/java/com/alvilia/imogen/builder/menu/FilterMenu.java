/*
 * Adds one Filter push item to a context menu, enabled only when exactly one item is selected. Its
 * FilterListener is registered for event type 13, which is SWT.Selection, and receives this menu,
 * the display and the selection.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.builder.Builder;
import com.alvilia.imogen.ui.contextmenu.MenuContributor;

import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public final class FilterMenu implements MenuContributor {
   Builder builder;

   public FilterMenu(Builder builder) {
      this.builder = builder;
   }

   public final void contribute(Menu menu, List selection) {
      Display display = menu.getDisplay();
      MenuItem item;
      (item = new MenuItem(menu, 8)).setText("Filter");
      item.setEnabled(selection.size() == 1);
      item.addListener(13, new FilterListener(this, display, selection));
   }
}
