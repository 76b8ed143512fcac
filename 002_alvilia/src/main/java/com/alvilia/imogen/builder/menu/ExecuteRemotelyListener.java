/*
 * Handles the Execute Remotely menu choice by opening a SlaveChooserDialog on the stored display.
 * It passes the dialog the owning ExecutionMenu's builder and the build job chosen when the menu
 * was built.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.builder.jobs.BuildJob;
import com.alvilia.imogen.builder.browser.SlaveChooserDialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Display;

final class ExecuteRemotelyListener extends SelectionAdapter {
   private ExecutionMenu menu;
   private final Display display;
   private final BuildJob job;

   ExecuteRemotelyListener(ExecutionMenu menu, Display display, BuildJob job) {
      this.menu = menu;
      this.display = display;
      this.job = job;
   }

   /**
    * ExecutionMenu disables this item when job is null or when the job's build policy is
    * RemoteMode.Never.
    */
   public final void widgetSelected(SelectionEvent event) {
      new SlaveChooserDialog(this.display, this.menu.builder, this.job);
   }
}
