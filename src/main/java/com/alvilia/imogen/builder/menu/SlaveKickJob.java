/*
 * Kicks and blacklists hosts one item at a time under a ProgressDialogRunner. processItem adds
 * each Host's IP address to the AddressBlacklist singleton and stops all of that host's workers,
 * and onFinished saves the blacklist.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.builder.slaves.Host;
import com.alvilia.imogen.builder.slaves.Worker;
import com.alvilia.imogen.slave.AddressBlacklist;
import com.alvilia.imogen.ui.ProgressDialogRunner;

import java.util.Iterator;

import org.eclipse.swt.widgets.Shell;

final class SlaveKickJob extends ProgressDialogRunner {

   SlaveKickJob(WorkerBlacklistListener listener, Shell shell) {
      super(shell);
   }

   @Override
   public final void onFinished() {
      // Saving here, not in processItem, writes the collected addresses once at the end.
      AddressBlacklist.getInstance().saveAddresses();
   }

   @Override
   public final void processItem(Object item) {
      Host host = (Host)item;
      AddressBlacklist.getInstance().addAddress(host.getAddress().getHostAddress());
      Iterator iterator = host.getWorkers().iterator();

      while(iterator.hasNext()) {
         ((Worker)iterator.next()).stop();
      }

   }
}
