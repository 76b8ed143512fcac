package com.alvilia.imogen.slave.status;

import org.a.a.a.aQ;
import org.a.a.a.bn;
import org.eclipse.swt.graphics.Image;

public final class PropertyLabelProvider
  implements bn
{
  public final void a(aQ listener)
  {
  }

  public final void b(aQ listener) {
  }

  public final void a_() {
  }

  /**
   * Rows carry no image.
   */
  public final Image b(Object element, int index) {
    return null;
  }

  /**
   * Elements must be Entry instances. Column 0 shows the name, column 1 the value, and any other
   * column gets null.
   */
  public final String a(Object element, int index)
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
