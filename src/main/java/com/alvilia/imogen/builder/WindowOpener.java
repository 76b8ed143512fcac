/*
 * Builds the JFace progress window for a run, installs it as the runner's listener and brings it
 * to the front. Its title joins the given title, the key in native separators, the value and the
 * version. If SWT classes cannot be loaded, it logs that requirement and exits with status 667.
 */
package com.alvilia.imogen.builder;

import com.alvilia.imogen.BuildInfo;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.builder.panel.BuildProgressWindow;
import com.alvilia.imogen.ui.Images;
import com.alvilia.util.FileUtil;

import org.eclipse.jface.window.Window;

final class WindowOpener implements Runnable {
  private final String title;
  private final KeyValuePair info;
  
  private BuildRunner owner;
  
  WindowOpener(BuildRunner owner, String title, KeyValuePair info) {
    this.owner = owner;
    this.title = title;
    this.info = info;
  }
  
  public void run() {
    try {
      Window.setDefaultImages(Images.getBuilderIcons());
      // Set up the progress window
      owner.listener = new BuildProgressWindow(
        owner,
        title + " " + 
          FileUtil.toNativeSeparators(info.getKey())
            + ", " + info.getValue() + " - " + 
          "Imogen " + BuildInfo.VERSION,
        info.getKey(), 
        owner.options.getWiki()
      );
      // With blocking off, open() returns at once instead of running the window's event loop, so
      // run() can finish and the focus calls that follow can take effect.
      owner.listener.setBlockOnOpen(false);
      // Show the window and ensure it's on top and focused
      owner.listener.open();
      owner.listener.getShell().forceActive();
      owner.listener.getShell().forceFocus();
      owner.listener.getShell().moveAbove(null);
    } catch (NoClassDefFoundError err) {
      Logger2.getInstance().logPlain("--window and --analyse requires SWT to function: " + err);
      System.exit(667);
    }
  }
}
