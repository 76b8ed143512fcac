/*
 * Table column for a WorkersPanel that shows each Host's version string. The width argument is
 * ignored and the column is 180 wide.
 */
package com.alvilia.imogen.builder.dependencies;

import com.alvilia.imogen.builder.slaves.Host;
import com.alvilia.imogen.ui.ColumnSpec;

final class VersionColumn extends ColumnSpec {
	VersionColumn(final WorkersPanel owner, final String title, 
			final int width) {
		super(title, 180);
	}

	@Override
	public String getText(final Object connection) {
		return ((Host) connection).getVersion();
	}

}
