/*
 * Supplies an ItemListDialog's item collection to a JFace viewer.
 */
package com.alvilia.imogen.builder.dependencies;

import org.eclipse.jface.viewers.IStructuredContentProvider;

final class TreeContentProvider implements IStructuredContentProvider {
  private ItemListDialog dialog;

  TreeContentProvider(ItemListDialog dialog) {
    this.dialog = dialog;
  }

  public final Object[] getElements(Object o) {
    // Elements are read from the dialog's items on every call and the viewer input is ignored, so
    // inputChanged has nothing to do.
    return this.dialog.items.toArray();
  }

  public final void dispose() {
  }

  public final void inputChanged(org.eclipse.jface.viewers.Viewer viewer, Object oldInput, Object input) {
  }
}
