package com.alvilia.imogen.builder.dependencies;

import org.a.a.a.am;

final class TreeContentProvider implements am {
  private ItemListDialog d;

  TreeContentProvider(ItemListDialog d) {
    this.d = d;
  }

  /**
   * The argument is ignored; every call returns all dialog items.
   */
  public final Object[] d(Object o) {
    return this.d.items.toArray();
  }

  public final void a_() {
  }

  public final void a_(Object input) {
  }
}
