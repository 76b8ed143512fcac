/*
 * When the event fires, opens each selected Described item's file through Platform.openFile,
 * taking the path from describe(). A relative path such as src/Main.java is joined to the
 * OpenFileMenu app directory with File.separator, giving /work/src/Main.java for directory /work
 * on Unix. Absolute paths pass through unchanged.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.collect.PathUtils;
import com.alvilia.imogen.Described;
import com.alvilia.imogen.utils.Platform;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

final class DeleteSourceFilesListener implements Listener {
   private OpenFileMenu menu;
   private final List items;

   DeleteSourceFilesListener(OpenFileMenu menu, List items) {
      this.menu = menu;
      this.items = items;
   }

   public final void handleEvent(Event event) {
      Iterator iterator = this.items.iterator();

      while(iterator.hasNext()) {
         String path;
         // Relative paths are resolved against the project root
         if(PathUtils.isRelative(path = ((Described)iterator.next()).describe())) {
            path = this.menu.app.getDirPath() + File.separator + path;
         }

         Platform.openFile(new File(path));
      }

   }
}
