/*
 * Builds the context menu for a selection of BuildJob objects. It adds push items for local and
 * remote execution, reference search, dependencies and DRX saving, plus a Cache cascade holding
 * Query, Get and Post. Items that act on one job get that job only when exactly one is selected;
 * otherwise job stays null and those items are disabled. Each listener receives this menu so it
 * can reach the shared builder field.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.RemoteMode;
import com.alvilia.imogen.builder.Builder;
import com.alvilia.imogen.builder.jobs.BuildJob;
import com.alvilia.imogen.ui.contextmenu.MenuContributor;

import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public final class ExecutionMenu implements MenuContributor {
   /**
    * Package-private so the listeners in this package can read the builder.
    */
   Builder builder;

   public ExecutionMenu(Builder builder) {
      this.builder = builder;
   }

   public final void contribute(Menu menu, List selection) {
      Display display = menu.getDisplay();
      BuildJob job = null;
      // job stays null for an empty or multi-item selection, which disables Execute Remotely,
      // Search References, Dependencies and Save DRX.
      if(selection.size() == 1) {
         job = (BuildJob)selection.get(0);
      }

      boolean enabled = true;

      MenuItem item;
      // Execute Locally is enabled only if every selected job's category is enabled; an empty
      // selection leaves it enabled.
      for(Iterator iterator = selection.iterator(); iterator.hasNext(); ) {
         if(!((BuildJob)iterator.next()).getCategory().isEnabled()) {
            enabled = false;
         }
      }

      (item = new org.eclipse.swt.widgets.MenuItem(menu, 8)).setText("Execute Locally");
      item.setEnabled(enabled);
      item.addSelectionListener(new ExecuteLocallyListener(this, selection, display));
      (item = new org.eclipse.swt.widgets.MenuItem(menu, 8)).setText("Execute Remotely");
      // Remote execution also needs the job's build policy to be something other than
      // RemoteMode.Never.
      item.setEnabled(job != null && job.getBuildPolicy() != RemoteMode.Never);
      item.addSelectionListener(new ExecuteRemotelyListener(this, display, job));
      (item = new org.eclipse.swt.widgets.MenuItem(menu, 8)).setText("Search References");
      item.setEnabled(job != null);
      item.addSelectionListener(new SearchReferencesListener(this, job, menu));
      // The cache menu needs a current job and only skipped jobs in the selection
      enabled = this.builder.getCurrentJob() != null;
      Iterator jobIterator = selection.iterator();

      // The loop stops at the first job that is not skipped. For example, with three jobs where
      // the second is not skipped, the third is never checked and Cache is disabled.
      while(jobIterator.hasNext()) {
         BuildJob selected;
         if(!(selected = (BuildJob)jobIterator.next()).isSkipped()) {
            enabled = false;
            break;
         }
      }

      MenuItem entry;
      (entry = new org.eclipse.swt.widgets.MenuItem(menu, 64)).setText("Cache");
      entry.setEnabled(enabled);
      Menu cacheMenu = new Menu(entry);
      entry.setMenu(cacheMenu);
      (entry = new org.eclipse.swt.widgets.MenuItem(cacheMenu, 8)).setText("Query");
      entry.addSelectionListener(new CacheQueryListener(this, selection, menu));
      (entry = new org.eclipse.swt.widgets.MenuItem(cacheMenu, 8)).setText("Get");
      entry.addSelectionListener(new CacheGetListener(this, selection, menu));
      (entry = new org.eclipse.swt.widgets.MenuItem(cacheMenu, 8)).setText("Post");
      entry.addSelectionListener(new CachePostListener(this, selection, menu));
      (entry = new org.eclipse.swt.widgets.MenuItem(menu, 8)).setText("Dependencies...");
      // Dependencies gets a listener only when there is a single job; otherwise it is added
      // disabled with no listener.
      if(job != null) {
         entry.addSelectionListener(new DependenciesListener(this, menu, job));
      } else {
         entry.setEnabled(false);
      }

      (item = new org.eclipse.swt.widgets.MenuItem(menu, 8)).setText("Save DRX");
      if(job != null) {
         item.addSelectionListener(new SaveDrxListener(this, menu, job));
      } else {
         item.setEnabled(false);
      }

   }
}
