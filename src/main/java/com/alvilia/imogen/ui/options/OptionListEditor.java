/*
 * Table for list-valued options, built on ObservableTable over the given input list. Its two
 * columns share the choices queue: ValueColumn, titled with the option key, edits a string in
 * place, and DeleteColumn removes it.
 */
package com.alvilia.imogen.ui.options;

import com.alvilia.imogen.ui.ColumnDefinition;
import com.alvilia.imogen.ui.ObservableTable;
import com.alvilia.util.MessageQueue;
import com.alvilia.util.ObservableList;

import org.eclipse.swt.widgets.Composite;

final class OptionListEditor extends ObservableTable {
	private OptionEditor editor;
	private final MessageQueue choices;
	
	OptionListEditor(OptionEditor editor, Composite parent, ObservableList input, MessageQueue choices) {
		super(parent, input);
		this.editor = editor;
		this.choices = choices;
	}

	@Override
	protected final ColumnDefinition[] createColumns() {
		return new ColumnDefinition[] {
				new ValueColumn(this, editor.entry.getKey(), 100, choices),
				new DeleteColumn(this, "Delete", 100, choices)
		};
	}	
}
