/*
 * Opens an AnalysisView under the menu's shell for the selected items, using the AnalysisMenu's
 * builder.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.Browsable;
import com.alvilia.imogen.NamedCollection;
import com.alvilia.imogen.builder.browser.AnalysisView;

import java.util.List;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;

final class OpenDefinitionListener implements Listener {
   private AnalysisMenu analysisMenu;
   private final List items;
   private final Menu menu;

   OpenDefinitionListener(AnalysisMenu analysisMenu, List items, Menu menu) {
      this.analysisMenu = analysisMenu;
      this.items = items;
      this.menu = menu;
   }

   public final void handleEvent(Event event) {
      // Several items are shown together as one named selection
      if(this.items.size() > 1) {
         new AnalysisView(this.menu.getShell(), this.analysisMenu.builder, new NamedCollection("Selection", this.items));
      } else {
         // A single item is cast to Browsable and shown directly; an empty list makes get(0) throw
         // IndexOutOfBoundsException.
         new AnalysisView(this.menu.getShell(), this.analysisMenu.builder, (Browsable)this.items.get(0));
      }

   }
}
