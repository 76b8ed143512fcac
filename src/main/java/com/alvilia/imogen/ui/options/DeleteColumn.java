/*
 * Second column of the list editor: a checkbox cell whose edit removes that row's string from the
 * shared choices queue.
 */
package com.alvilia.imogen.ui.options;

import com.alvilia.imogen.ui.ColumnDefinition;
import com.alvilia.util.MessageQueue;

import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;

final class DeleteColumn extends ColumnDefinition {

	private final MessageQueue choices;

	DeleteColumn(OptionListEditor optionListEditor, String title, int width, MessageQueue choices) {
		super(title, 100);
		this.choices = choices;
	}

	@Override
	public final CellEditor createEditor(Table parent) {
		return new CheckboxCellEditor((Composite) parent);
	}

	/**
	 * Sorts by a Boolean that is true only for strings starting with "<", such as the "<New...>"
	 * row, keeping that row apart from real values.
	 */
	@Override
	public final Comparable getSortValue(Object input) {
		String item = (String)input;
		return item.startsWith("<"); 
	}

	@Override
	public final String getText(Object input) {
		return null;
	}

	@Override
	public final void setValue(Object input, Object value) {
		String item = (String)input;
		choices.remove(item);
	}

}
