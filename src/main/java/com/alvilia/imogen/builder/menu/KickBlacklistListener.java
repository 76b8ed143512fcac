/*
 * On selection, adds each chosen host's IP address to the AddressBlacklist singleton and stops
 * every worker on that host. The blacklist is saved once after all hosts are done.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.builder.slaves.Host;
import com.alvilia.imogen.builder.slaves.Worker;
import com.alvilia.imogen.slave.AddressBlacklist;

import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class KickBlacklistListener extends SelectionAdapter {
   private final List hosts;

   KickBlacklistListener(SlaveMenu menu, List hosts) {
      this.hosts = hosts;
   }

   public final void widgetSelected(SelectionEvent event) {
      AddressBlacklist blacklist = AddressBlacklist.getInstance();
      Iterator hostIterator = this.hosts.iterator();

      while(hostIterator.hasNext()) {
         Host host = (Host)hostIterator.next();
         blacklist.addAddress(host.getAddress().getHostAddress());
         Iterator workerIterator = host.getWorkers().iterator();

         while(workerIterator.hasNext()) {
            ((Worker)workerIterator.next()).stop();
         }
      }

      // Saving once after the loop writes all new addresses together; it still runs when the host
      // list is empty.
      blacklist.saveAddresses();
   }
}
