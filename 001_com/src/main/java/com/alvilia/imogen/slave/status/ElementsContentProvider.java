package com.alvilia.imogen.slave.status;

import org.a.a.a.am;

public final class ElementsContentProvider
  implements am
{
  private Object[] items;

  /**
   * Returns the array last stored, or null after clearing. The input element is ignored.
   */
  public final Object[] d(Object inputElement)
  {
    return this.items;
  }

  public final void a_() {
    this.items = null;
  }

  public final void a_(Object data) {
    // The data must be an Object[], or the cast throws.
    this.items = ((Object[])data);
  }
}
