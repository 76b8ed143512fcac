/*
 * Text column for the list editor. It shows each string as it is and writes the edited text back
 * into the shared list.
 */
package com.alvilia.imogen.slave.settings;

import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Table;

import com.alvilia.collect.DefaultObservableList;
import com.alvilia.imogen.ui.ColumnSpec;

final class ValueColumn extends ColumnSpec {
  private final DefaultObservableList values;

  ValueColumn(ListEditor editor, String text, int width, DefaultObservableList values) {
    super(text, 100);
    this.values = values;
  }

  @Override
  public final CellEditor createEditor(Table parent) {
    return new TextCellEditor(parent);
  }

  @Override
  public final String getText(Object element) {
    return (String) element;
  }

  @Override
  public final void setValue(Object element, Object value) {
    // Replaces the first equal string in the list. For example, editing "<New...>" to "a" turns
    // ["<New...>"] into ["a"].
    values.set(values.indexOf((String) element), value.toString());
  }
}
