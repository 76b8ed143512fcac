/*
 * Column for log records showing when each was logged, formatted with LogTablePanel's shared
 * timeFormat and sorted by the raw time.
 */
package com.alvilia.imogen.coordinator.view;

import com.alvilia.imogen.ui.ColumnDefinition;
import com.alvilia.imogen.utils.LogRecord;

import java.util.Date;

import org.eclipse.swt.SWT;

/**
 * Column showing when the record was logged.
 */
final class ConnectedTimeColumn extends ColumnDefinition {
	ConnectedTimeColumn(LogTablePanel table, String name, int width) {
		super(name, 120);
	}

	/* (non-Javadoc)
	 * @see com.alvilia.imogen.ui.ColumnDefinition#getStyle()
	 */
	@Override
	public final int getStyle() {
		return SWT.LEFT;
	}

	@Override
	public final Comparable getSortValue(Object element) {
		final LogRecord rec = (LogRecord) element;
		// The numeric time is returned so ordering is chronological however timeFormat renders it.
		return rec.getTime();
	}
	
	@Override
	public final String getText(Object element) {
		final LogRecord rec = (LogRecord) element;
		// The time is wrapped in a java.util.Date, so it is read as milliseconds since the epoch.
		return LogTablePanel.timeFormat.format(new Date(rec.getTime()));
	}
}
