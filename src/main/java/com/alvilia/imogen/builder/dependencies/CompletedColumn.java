/*
 * Table column for a WorkersPanel that shows each Host's done count as text. The width argument is
 * ignored and the column is 80 wide.
 */
package com.alvilia.imogen.builder.dependencies;

import com.alvilia.imogen.builder.slaves.Host;
import com.alvilia.imogen.ui.ColumnSpec;

final class CompletedColumn extends ColumnSpec {
	CompletedColumn(final WorkersPanel owner, final String title, 
			final int width) {
		super(title, 80);
	}

	@Override
	public String getText(final Object connection) {
		return ((Host) connection).getDoneCount() + "";
	}

}
