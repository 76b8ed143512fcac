/*
 * Adds Kick and Kick and Blacklist push items to a context menu for a selection of Host objects.
 * Both items are disabled when any selected host is local. KickListener stops every worker of each
 * host, and KickBlacklistListener also blacklists each host's address.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.builder.Builder;
import com.alvilia.imogen.builder.slaves.Host;
import com.alvilia.imogen.ui.Images;
import com.alvilia.imogen.ui.contextmenu.MenuContributor;

import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public final class SlaveMenu implements MenuContributor {
   public SlaveMenu(Builder builder) {
   }

   /**
    * Every element of selection must be a Host, or the cast throws ClassCastException; an empty
    * selection leaves both items enabled.
    */
   public final void contribute(Menu menu, List selection) {
      boolean anyLocal = false;
      Iterator iterator = selection.iterator();

      MenuItem item;
      while(iterator.hasNext()) {
         Host host;
         // Once a local host is seen, anyLocal stays true for the rest of the loop.
         anyLocal |= (host = (Host)iterator.next()).isLocal();
         host.allIdle();
      }

      // Local hosts cannot be kicked
      (item = new org.eclipse.swt.widgets.MenuItem(menu, 8)).setText("Kick");
      item.setEnabled(!anyLocal);
      item.setImage(Images.get("control_eject.png"));
      item.addSelectionListener(new KickListener(this, selection));
      (item = new org.eclipse.swt.widgets.MenuItem(menu, 8)).setText("Kick and Blacklist");
      item.setEnabled(!anyLocal);
      item.setImage(Images.get("cross.png"));
      item.addSelectionListener(new KickBlacklistListener(this, selection));
   }
}
