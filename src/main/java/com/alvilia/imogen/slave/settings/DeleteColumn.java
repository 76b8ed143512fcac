/*
 * Checkbox column for the list editor. Committing the checkbox removes that row's string from the
 * list shared with the value column.
 */
package com.alvilia.imogen.slave.settings;

import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Table;

import com.alvilia.collect.DefaultObservableList;
import com.alvilia.imogen.ui.ColumnSpec;

final class DeleteColumn extends ColumnSpec {
  private final DefaultObservableList values;

  DeleteColumn(ListEditor editor, String text, int width, DefaultObservableList values) {
    super(text, 100);
    this.values = values;
  }

  @Override
  public final CellEditor createEditor(Table parent) {
    return new CheckboxCellEditor(parent);
  }

  @Override
  public final Comparable getSortKey(Object element) {
    // The key is a Boolean: true for rows starting with "<", such as the "<New...>" placeholder,
    // so those rows sort apart from ordinary values.
    return ((String) element).startsWith("<");
  }

  @Override
  public final String getText(Object element) {
    return null;
  }

  @Override
  public final void setValue(Object element, Object value) {
    // Any committed value removes the string, whether the checkbox was checked or unchecked.
    values.remove((String) element);
  }
}
