package com.alvilia.imogen.builder.dependencies;

import org.a.a.a.aU;
import org.a.a.a.br;
import org.a.a.a.bz;

/**
 * Stores the value taken from each event in the dialog's selection field.
 */
final class ResultListener implements bz {
  private ItemListDialog d;

  ResultListener(ItemListDialog d) {
    this.d = d;
  }

  public final void a(br evt) {
    this.d.selection = ((aU)evt.a()).b();
  }
}
