package com.alvilia.imogen.slave.status;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Gives table text for Entry rows: column 0 shows the name and column 1 the value. Any other index
 * gives null, and no column has an image. Listener registration and dispose do nothing, and
 * isLabelProperty returns false, so no property change forces a row to be relabeled.
 */
public final class PropertyLabelProvider
  implements ITableLabelProvider
{
  public final void addListener(ILabelProviderListener listener)
  {
  }

  public final void removeListener(ILabelProviderListener listener) {
  }

  public final void dispose() {
  }

  public final boolean isLabelProperty(Object element, String property) {
    return false;
  }

  public final Image getColumnImage(Object element, int index) {
    return null;
  }

  public final String getColumnText(Object element, int index)
  {
    switch (index) {
    case 0:
      return ((Entry)element).getName();
    case 1:
      return ((Entry)element).getValue();
    }
    return null;
  }
}
