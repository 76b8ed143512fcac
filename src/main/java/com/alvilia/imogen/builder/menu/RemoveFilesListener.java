/*
 * Opens each selected definition's file through Platform.openFile. The path is built from the
 * project directory of the OpenDefinitionMenu's builder, the separator and the item's file name.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.TargetTypedItem;
import com.alvilia.imogen.utils.Platform;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

final class RemoveFilesListener implements Listener {
   private OpenDefinitionMenu menu;
   private final List definitions;

   RemoveFilesListener(OpenDefinitionMenu menu, List definitions) {
      this.menu = menu;
      this.definitions = definitions;
   }

   public final void handleEvent(Event event) {
      Iterator iterator = this.definitions.iterator();

      while(iterator.hasNext()) {
         TargetTypedItem definition;
         // The leading empty string turns the directory into text, so directory /work and name
         // a.def give /work/a.def on Unix.
         Platform.openFile(new File("" + this.menu.builder.getProject().getDirectory() + File.separator + (definition = (TargetTypedItem)iterator.next()).getFilename()));
      }

   }
}
