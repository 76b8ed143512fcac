/*
 * Table column, fixed at 240 wide, that labels each BuildJob row with the job's name.
 */
package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.builder.job2.BuildJob;
import com.alvilia.imogen.ui.ColumnDefinition;

final class CommandNameColumn extends ColumnDefinition
{
	CommandNameColumn(JobTable table, String name, int width)
	{
		super(name, 240);
	}

	@Override
	public final String getText(Object item) 
	{ 
        BuildJob job = (BuildJob)item;
		return job.getName();
	}
}
