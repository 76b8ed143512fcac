/*
 * Column for log records showing each record's category, 160 wide regardless of the width
 * argument.
 */
package com.alvilia.imogen.coordinator.view;

import com.alvilia.imogen.ui.ColumnDefinition;
import com.alvilia.imogen.utils.LogRecord;

/**
 * Column showing the record's category.
 */
final class SlaveNameColumn extends ColumnDefinition {
	SlaveNameColumn(LogTablePanel table, String name, int width) {
		super(name, 160);
	}

	@Override
	public final String getText(Object element) {
		final LogRecord rec = (LogRecord) element;
		return rec.getCategory();
	}
}
