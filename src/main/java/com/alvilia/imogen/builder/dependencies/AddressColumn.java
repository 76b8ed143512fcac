/*
 * Table column for a WorkersPanel that shows each Host's host name. The width argument is ignored
 * and the column is always 180 wide.
 */
package com.alvilia.imogen.builder.dependencies;

import com.alvilia.imogen.builder.slaves.Host;
import com.alvilia.imogen.ui.ColumnSpec;

final class AddressColumn extends ColumnSpec {
	AddressColumn(final WorkersPanel owner, final String title, 
			final int width) {
		super(title, 180);
	}

	@Override
	public String getText(final Object value) {
		Host conn = (Host) value;
		return conn.getHostName();
	}

}
