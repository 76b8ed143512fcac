/*
 * Runs a ResourcePathFinder search for one build job when the Search References item is chosen,
 * passing the finder the shell of the menu that holds the item.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.builder.jobs.BuildJob;
import com.alvilia.imogen.builder.dependencies.ResourcePathFinder;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;

final class SearchReferencesListener extends SelectionAdapter {
   private final BuildJob job;
   private final Menu menu;

   SearchReferencesListener(ExecutionMenu executionMenu, BuildJob job, Menu menu) {
      this.job = job;
      this.menu = menu;
   }

   /**
    * ExecutionMenu enables this item only when exactly one job was selected, so job is non-null
    * here.
    */
   public final void widgetSelected(SelectionEvent event) {
      (new ResourcePathFinder(this.job, this.menu.getShell())).search();
   }
}
