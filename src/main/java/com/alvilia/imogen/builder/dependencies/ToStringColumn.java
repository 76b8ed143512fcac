/*
 * Table column for a BuildPanel that shows each BuildTask's toString(). The width argument is
 * ignored and the column is 160 wide.
 */
package com.alvilia.imogen.builder.dependencies;

import com.alvilia.imogen.builder.export.BuildTask;
import com.alvilia.imogen.ui.ColumnSpec;

final class ToStringColumn extends ColumnSpec {

	ToStringColumn(final BuildPanel owner, final String title, final int width) {
		super(title, 160);
	}

	@Override
	public String getText(final Object object) {
		final BuildTask task = (BuildTask) object;
		return task.toString();
	}

}
