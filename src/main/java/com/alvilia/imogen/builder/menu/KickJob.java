/*
 * Stops each Worker passed to processItem, running under a ProgressDialogRunner bound to the given
 * shell.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.builder.slaves.Worker;
import com.alvilia.imogen.ui.ProgressDialogRunner;

import org.eclipse.swt.widgets.Shell;

final class KickJob extends ProgressDialogRunner {

   KickJob(WorkerKickListener listener, Shell shell) {
      super(shell);
   }

   @Override
   public final void processItem(Object item) {
      ((Worker)item).stop();
   }
}
