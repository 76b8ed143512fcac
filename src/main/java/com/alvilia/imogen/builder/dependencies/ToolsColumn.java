/*
 * Table column for a WorkersPanel that shows each Host's tools string. The width argument is
 * ignored and the column is 300 wide.
 */
package com.alvilia.imogen.builder.dependencies;

import com.alvilia.imogen.builder.slaves.Host;
import com.alvilia.imogen.ui.ColumnSpec;

final class ToolsColumn extends ColumnSpec {
	ToolsColumn(final WorkersPanel owner, final String title, 
			final int width) {
		super(title, 300);
	}

	@Override
	public String getText(final Object value) {
		Host conn = (Host) value;
		return conn.getTools();
	}
}
