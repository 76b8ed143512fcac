/*
 * Recalculates one checksum per Metrics item through the project options and reports the results.
 * Each processItem call reads the count before and after options.update with the item's limit,
 * then appends three lines to the shared messages list. onFinished saves the options and passes
 * the joined text, the menu's shell and a title to org.a.a.c.q.c.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.collect.StringList;
import com.alvilia.imogen.Metrics;
import com.alvilia.imogen.ui.ProgressDialogRunner;

import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;

final class ChecksumJob extends ProgressDialogRunner {
   private ChecksumListener listener;
   private final StringList messages;
   private final Menu menu;

   ChecksumJob(ChecksumListener listener, Shell shell, StringList messages, Menu menu) {
      super(shell);
      this.listener = listener;
      this.messages = messages;
      this.menu = menu;
   }

   @Override
   public final void onFinished() {
      this.listener.menu.builder.getProject().options.save();
      org.a.a.c.q.c(this.menu.getShell(), "Checksum Recalculated", this.messages.join("\n"));
   }

   @Override
   public final void processItem(Object item) {
      Metrics metrics = (Metrics)item;
      // getCount is read on both sides of the update so the message shows the change; for example,
      // counts 255 and 4096 print as Old: #ff and New: #1000.
      long oldChecksum = metrics.getCount();
      this.listener.menu.builder.getProject().options.update(metrics.getLimit());
      long newChecksum = metrics.getCount();
      this.messages.add("The checksum for " + metrics + " was recalculated:");
      this.messages.add("Old: #" + Long.toHexString(oldChecksum));
      this.messages.add("New: #" + Long.toHexString(newChecksum));
   }
}
