/*
 * Adds Kick, Kick and Blacklist and Watch push items to a context menu for a selection of Worker
 * objects. One pass over the selection collects the distinct worker pools and notes whether any
 * worker is local. Both kick items are disabled when a worker is local, while Watch stays enabled.
 * The kick listener receives the workers and the blacklist listener receives the pools.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.builder.Builder;
import com.alvilia.imogen.builder.slaves.Worker;
import com.alvilia.imogen.ui.Images;
import com.alvilia.imogen.ui.contextmenu.MenuContributor;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public final class ClientMenu implements MenuContributor {
   public ClientMenu(Builder builder) {
   }

   public final void contribute(Menu menu, List selection) {
      boolean anyLocal = false;
      // TreeSet drops duplicate pools and sorts them by natural order, so every pool must be
      // comparable with the others; a null pool makes add throw NullPointerException.
      Set pools = new TreeSet();
      Iterator iterator = selection.iterator();

      MenuItem item;
      while(iterator.hasNext()) {
         // Each element must be a Worker, or the cast throws ClassCastException.
         Worker worker = (Worker)iterator.next();
         pools.add(worker.getPool());
         anyLocal |= worker.isLocal();
      }

      // Local workers cannot be kicked
      (item = new org.eclipse.swt.widgets.MenuItem(menu, 8)).setText("Kick");
      item.setEnabled(!anyLocal);
      item.setImage(Images.get("control_eject.png"));
      item.addSelectionListener(new WorkerKickListener(this, menu, selection));
      (item = new org.eclipse.swt.widgets.MenuItem(menu, 8)).setText("Kick and Blacklist");
      item.setEnabled(!anyLocal);
      item.setImage(Images.get("cross.png"));
      item.addSelectionListener(new WorkerBlacklistListener(this, menu, pools));
      (item = new org.eclipse.swt.widgets.MenuItem(menu, 8)).setText("Watch");
      item.setImage(Images.get("application_xp_terminal.png"));
      item.addSelectionListener(new WatchListener(this, selection, menu));
   }
}
