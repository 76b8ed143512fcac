/*
 * Column for log records showing each record's message text, left-aligned and not sortable.
 */
package com.alvilia.imogen.coordinator.view;

import com.alvilia.imogen.ui.ColumnDefinition;
import com.alvilia.imogen.utils.LogRecord;

import org.eclipse.swt.SWT;

/**
 * Column showing the logged message.
 */
final class SlaveMessageColumn extends ColumnDefinition {
	SlaveMessageColumn(LogTablePanel table, String name, int width, boolean sortable) {
		// Width is fixed at 500, and the sortable flag is passed as false whatever the arguments
		// hold.
		super(name, 500, false);
	}
	
	/* (non-Javadoc)
	 * @see com.alvilia.imogen.ui.ColumnDefinition#isSortable()
	 */
	@Override
	public final boolean isSortable() {
		// isSortable returns false independently of the flag given to the constructor.
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.alvilia.imogen.ui.ColumnDefinition#getStyle()
	 */
	@Override
	public final int getStyle() {
		return SWT.LEFT;
	}

	@Override
	public final String getText(Object element) {
		final LogRecord rec = (LogRecord) element;
		return rec.getMessage();
	}
}
