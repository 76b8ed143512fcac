package com.alvilia.imogen.coordinator.view;

import com.alvilia.imogen.ui.ColumnDefinition;
import com.alvilia.imogen.ui.ObservableTable;
import com.alvilia.imogen.utils.RecentLogBuffer;

import java.text.SimpleDateFormat;

import org.eclipse.swt.widgets.Composite;

/**
 * Shows the entries of a recent log buffer with their time, source and message.
 */
public final class LogTablePanel extends ObservableTable
{
	/**
	 * The pattern gives, for example, "Mon 14:05.09": weekday, hour and minute, then seconds after
	 * a dot.
	 */
	protected static final SimpleDateFormat timeFormat = new SimpleDateFormat("EEE HH:mm.ss");

	/**
	 * Creates the log table over the given buffer; the style argument is not used.
	 * @param buffer supplies the entries shown in this table.
	 * @param parent is the widget that will own this table.
	 */
	public LogTablePanel(RecentLogBuffer buffer, Composite parent, int style)
	{
		// Always passes style 0 to the superclass.
		super(parent, buffer, 0);
	}

	@Override
	protected final ColumnDefinition[] createColumns()
	{
		// Column widths are 120, 160 and 500 pixels for time, source and message.
		return new ColumnDefinition[] { new ConnectedTimeColumn(this, "Time", 120), new SlaveNameColumn(this, "Source", 160), new SlaveMessageColumn(this, "Message", 500, false) };
	}
}
