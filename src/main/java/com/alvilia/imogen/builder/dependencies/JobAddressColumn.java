/*
 * Table column for a JobStatusView that shows each Worker's name. The width argument is ignored
 * and the column is fixed at 180.
 */
package com.alvilia.imogen.builder.dependencies;

import com.alvilia.imogen.builder.slaves.Worker;
import com.alvilia.imogen.ui.ColumnSpec;

final class JobAddressColumn extends ColumnSpec {
	JobAddressColumn(final JobStatusView owner, final String title,
			final int width) {
		super(title, 180);
	}
	
	@Override
	public String getText(final Object value) {
		Worker conn = (Worker) value;
		return conn.getName();
	}
}
