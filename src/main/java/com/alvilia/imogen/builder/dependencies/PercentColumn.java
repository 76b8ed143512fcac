/*
 * Table column for a JobStatusView that shows each Worker's getIndex() as a percentage. A value of
 * 42 shows "42 %", while -1 shows "-".
 */
package com.alvilia.imogen.builder.dependencies;

import com.alvilia.imogen.builder.slaves.Worker;
import com.alvilia.imogen.ui.ColumnSpec;

final class PercentColumn extends ColumnSpec {
	PercentColumn(final JobStatusView owner, final String title,
			final int width) {
		super(title, 80);
	}
	
	@Override
	public String getText(final Object value) {
		Worker conn = (Worker) value;
		int pc = conn.getIndex();
		if (pc == -1)
			return "-";
		return pc + " %";
	}
}
