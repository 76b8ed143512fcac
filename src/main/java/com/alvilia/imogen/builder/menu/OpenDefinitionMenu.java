/*
 * Adds one push item to a context menu, labelled singular or plural by selection size; selecting
 * it hands the selection to RemoveFilesListener, which opens each definition's file under the
 * builder's project directory.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.ui.contextmenu.MenuContributor;
import com.alvilia.imogen.utils.Platform;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public final class OpenDefinitionMenu implements MenuContributor {
   /**
    * Package-private so RemoveFilesListener can read the project directory through it.
    */
   BuildRunner builder;

   public OpenDefinitionMenu(BuildRunner builder) {
      this.builder = builder;
   }

   public final void contribute(Menu menu, List selection) {
      MenuItem item;
      (item = new MenuItem(menu, SWT.PUSH)).setText(selection.size() == 1?"Open Definition":"Open Definitions");
      // The item is usable only when Platform reports Windows.
      item.setEnabled(Platform.isWindows());
      // The listener iterates this selection list when the item is selected, casting each element
      // to TargetTypedItem.
      item.addListener(SWT.Selection, new RemoveFilesListener(this, selection));
   }
}
