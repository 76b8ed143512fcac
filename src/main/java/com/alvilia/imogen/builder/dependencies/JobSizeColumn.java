/*
 * Table column for a JobStatusView that shows the toString() of each Worker's state. The width
 * argument is ignored and the column is 100 wide.
 */
package com.alvilia.imogen.builder.dependencies;

import com.alvilia.imogen.builder.slaves.Worker;
import com.alvilia.imogen.ui.ColumnSpec;

final class JobSizeColumn extends ColumnSpec {
	JobSizeColumn(final JobStatusView owner, final String title,
			final int width) {
		super(title, 100);
	}
	
	@Override
	public String getText(final Object value) {
		Worker conn = (Worker) value;
		return conn.getState().toString();
	}
}
