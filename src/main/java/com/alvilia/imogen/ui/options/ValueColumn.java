/*
 * First column of the list editor: a text cell editor over each string in the shared choices
 * queue.
 */
package com.alvilia.imogen.ui.options;

import com.alvilia.imogen.ui.ColumnDefinition;
import com.alvilia.util.MessageQueue;

import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;

final class ValueColumn extends ColumnDefinition {
	private final MessageQueue choices;

	ValueColumn(OptionListEditor optionListEditor, String title, int width, MessageQueue choices) {
		super(title, 100);
		this.choices = choices;
	}

	@Override
	public final CellEditor createEditor(Table parent) {
		return new TextCellEditor((Composite) parent);
	}

	@Override
	public final String getText(Object input) {
		// Rows are plain strings, shown as they are.
		return (String)input;
	}

	@Override
	public final void setValue(Object input, Object value) {
		String item = (String)input;
		// Replaces the edited string, at the position indexOf finds in choices, with the new text.
		choices.set(choices.indexOf(item), value.toString());	
	}
}
