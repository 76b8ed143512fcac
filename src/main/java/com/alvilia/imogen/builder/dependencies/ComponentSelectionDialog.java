/*
 * List-selection dialog whose rows are Resource objects, each labelled by its full name.
 */
package com.alvilia.imogen.builder.dependencies;

import com.alvilia.imogen.Resource;

import java.util.Collection;

import org.eclipse.swt.widgets.Shell;

final class ComponentSelectionDialog extends ItemListDialog {
  ComponentSelectionDialog(ResourcePathFinder finder, Shell parent, String title, String message, Collection collection, int event, boolean reload) {
    super(parent, title, message, collection, 3, false);
  }

  @Override
  public final String getLabel(Object object) {
    return ((Resource)object).getFullName();
  }
}
