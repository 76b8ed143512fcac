/*
 * Table view that edits a list of strings inside OptionEditDialog. It has a text column titled
 * with the option key and a delete checkbox column.
 */
package com.alvilia.imogen.slave.settings;

import com.alvilia.collect.DefaultObservableList;
import com.alvilia.collect.ObservableList2;
import com.alvilia.imogen.ui.ColumnSpec;
import com.alvilia.imogen.ui.ObservableTableView;

import org.eclipse.swt.widgets.Composite;

final class ListEditor extends ObservableTableView {
  private OptionEditDialog dialog;
  private final DefaultObservableList values;

  ListEditor(OptionEditDialog dialog, Composite parent, ObservableList2 values,
      DefaultObservableList values2) {
    super(parent, values);
    this.dialog = dialog;
    this.values = values2;
  }

  @Override
  protected final ColumnSpec[] createColumns() {
    // Both columns write to values2, while the view is built on values. OptionEditDialog passes
    // the same list as both.
    return new ColumnSpec[] {new ValueColumn(this, dialog.option.getKey(), 100, values),
        new DeleteColumn(this, "Delete", 100, values)};
  }
}
