/*
 * Supplies display text for an element: a Target shows its task's label, a BuildTool shows its
 * name, and anything else uses toString.
 */
package com.alvilia.imogen.builder.dependencies;

import com.alvilia.imogen.BuildTool;
import com.alvilia.imogen.Target;

import org.a.a.a.an;

final class ResourceLabelProvider extends an {
    ResourceLabelProvider(FilterTableComposite viewer) {
    }

   @Override
   public final String e(Object obj) {
      return obj instanceof Target?((Target)obj).getTask().getLabel():(obj instanceof BuildTool?((BuildTool)obj).getName():obj.toString());
   }
}
