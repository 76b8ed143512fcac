package com.alvilia.imogen.builder.dependencies;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.ISelectionChangedListener;

/**
 * Keeps an ItemListDialog's selection field in step with its viewer's selection.
 */
final class ResultListener implements ISelectionChangedListener {
  private ItemListDialog dialog;

  ResultListener(ItemListDialog dialog) {
    this.dialog = dialog;
  }

  public final void selectionChanged(SelectionChangedEvent evt) {
    // Only the first selected element is kept, and an empty selection sets the field to null.
    this.dialog.selection = ((IStructuredSelection)evt.getSelection()).getFirstElement();
  }
}
