package com.alvilia.imogen.builder.dependencies;

import com.alvilia.imogen.Tool;
import com.alvilia.imogen.Target;

import org.eclipse.jface.viewers.LabelProvider;

final class ResourceLabelProvider extends LabelProvider {
    ResourceLabelProvider(FilterTableComposite viewer) {
    }

   @Override
   public final String getText(Object obj) {
      return obj instanceof Target?((Target)obj).getJob().getName():(obj instanceof Tool?((Tool)obj).getName():obj.toString());
   }
}
