/*
 * Table column for a JobStatusView that shows each Worker's getStatus() text. The width argument
 * is ignored and the column is fixed at 240.
 */
package com.alvilia.imogen.builder.dependencies;

import com.alvilia.imogen.builder.slaves.Worker;
import com.alvilia.imogen.ui.ColumnSpec;

final class JobNameColumn extends ColumnSpec {
	JobNameColumn(final JobStatusView owner, final String title,
			final int width) {
		super(title, 240);
	}

	@Override
	public String getText(final Object value) {
		Worker conn = (Worker) value;
		return conn.getStatus();
	}
}
