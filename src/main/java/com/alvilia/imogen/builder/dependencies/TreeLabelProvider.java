/*
 * JFace label provider that shows each element as the text from the owning dialog's getLabel, with
 * no images.
 */
package com.alvilia.imogen.builder.dependencies;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.graphics.Image;

final class TreeLabelProvider implements ILabelProvider {
  private ItemListDialog dialog;

  TreeLabelProvider(ItemListDialog dialog) {
    this.dialog = dialog;
  }

  public final Image getImage(Object o) {
    return null;
  }

  public final String getText(Object o) {
    // The dialog subclass decides the text; ComponentSelectionDialog, for example, returns the
    // resource's full name.
    return this.dialog.getLabel(o);
  }

  /**
   * Listeners are not stored, so no label-change events are sent. isLabelProperty returns false,
   * so property updates never cause relabelling.
   */
  public final void addListener(ILabelProviderListener l) {
  }

  public final void dispose() {
  }

  public boolean isLabelProperty(Object element, String property) {
      return false;
  }
  public final void removeListener(ILabelProviderListener l) {
  }
}
