/*
 * When the Kick item is chosen, stops every worker of each selected host, without touching the
 * blacklist.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.builder.slaves.Host;
import com.alvilia.imogen.builder.slaves.Worker;

import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class KickListener extends SelectionAdapter {
   private final List hosts;

   KickListener(SlaveMenu menu, List hosts) {
      this.hosts = hosts;
   }

   public final void widgetSelected(SelectionEvent event) {
      Iterator hostIterator = this.hosts.iterator();

      // The outer loop runs its body once: the inner loops go through all hosts and their workers,
      // and then the method returns.
      while(true) {
         while(hostIterator.hasNext()) {
            Iterator workerIterator = ((Host)hostIterator.next()).getWorkers().iterator();

            while(workerIterator.hasNext()) {
               ((Worker)workerIterator.next()).stop();
            }
         }

         return;
      }
   }
}
