/*
 * Column, 160 wide, that labels each BuildTask row with the task's toString text.
 */
package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.builder.job.BuildTask;
import com.alvilia.imogen.ui.ColumnDefinition;

final class ToolColumn extends ColumnDefinition
{
	ToolColumn(StepTable table, String name, int width)
	{
		super(name, 160);
	}

	@Override
	public final String getText(Object item) 
	{ 
		BuildTask task = (BuildTask)item;
		return task.toString();
	}
}
