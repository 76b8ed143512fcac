/*
 * Supplies table rows by returning the array last given as viewer input. The argument to
 * getElements is ignored, and dispose clears the stored array.
 */
package com.alvilia.imogen.slave.status;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public final class ElementsContentProvider
  implements IStructuredContentProvider
{
  private Object[] items;

  public final Object[] getElements(Object inputElement)
  {
    return this.items;
  }

  public final void dispose() {
    this.items = null;
  }

  public final void inputChanged(Viewer viewer, Object oldInput, Object data) {
    // The new input must be an Object[], or the cast throws. A null input leaves getElements
    // returning null.
    this.items = ((Object[])data);
  }
}
