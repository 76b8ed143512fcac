/*
 * Shows how long each Worker has run, formatted by AddressUtils.formatDuration. Rows sort by the
 * raw elapsed value, so ordering is numeric rather than by the formatted text.
 */
package com.alvilia.imogen.builder.dependencies;

import com.alvilia.imogen.builder.slaves.Worker;
import com.alvilia.imogen.ui.ColumnSpec;
import com.alvilia.collect.AddressUtils;

final class JobDurationColumn extends ColumnSpec {
	JobDurationColumn(final JobStatusView owner, final String title,
			final int width) {
		super(title, 80);
	}
	
	@Override
	public Comparable getSortKey(final Object value) {
		Worker conn = (Worker) value;
		return Long.valueOf(conn.getElapsed());
	}
	
	@Override
	public String getText(final Object value) {
		Worker conn = (Worker) value;
		long elapsed = conn.getElapsed();
		// An elapsed value below 1000, such as 999, shows "-" instead of a duration.
		if (elapsed < 1000)
			return "-";
		return AddressUtils.formatDuration(elapsed);
	}
}
