/*
 * Table column that shows each BuildInfo's state as text through its toString.
 */
package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.builder.remote.BuildInfo;
import com.alvilia.imogen.ui.ColumnDefinition;

final class StatusColumn extends ColumnDefinition {
	StatusColumn(JobsView taskTable, String title, int percentWidth) {
		super(title, 100);
	}
	
	@Override
    public final String getText(Object item) {
		BuildInfo job = (BuildInfo)item;
		return job.getState().toString();
	}

}
