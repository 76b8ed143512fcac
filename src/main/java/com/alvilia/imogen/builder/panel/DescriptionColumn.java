/*
 * Table column, 220 wide, that shows each BuildJob's cached reason text; every item must be a
 * BuildJob.
 */
package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.builder.job2.BuildJob;
import com.alvilia.imogen.ui.ColumnDefinition;

final class DescriptionColumn extends ColumnDefinition
{
	DescriptionColumn(JobTable table, String name, int width)
	{
		super(name, 220);
	}

	@Override
	public final String getText(Object item) 
	{ 
        BuildJob job = (BuildJob)item;
		return job.getCachedReason();
	}
}
