package com.alvilia.imogen.builder.dependencies;

import org.a.a.a.aQ;
import org.a.a.a.s;
import org.eclipse.swt.graphics.Image;

/**
 * Text comes from the dialog's getLabel; no image is shown and the other callbacks do nothing.
 */
final class TreeLabelProvider implements s {
  private ItemListDialog d;

  TreeLabelProvider(ItemListDialog d) {
    this.d = d;
  }

  public final Image b_(Object o) {
    return null;
  }

  public final String e(Object o) {
    return this.d.getLabel(o);
  }

  public final void a(aQ l) {
  }

  public final void a_() {
  }

  public final void b(aQ l) {
  }
}
