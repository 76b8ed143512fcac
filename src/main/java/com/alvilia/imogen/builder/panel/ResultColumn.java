/*
 * Column, 100 wide, that sums up each BuildJob's result in one word.
 */
package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.builder.job2.BuildJob;
import com.alvilia.imogen.ui.ColumnDefinition;

final class ResultColumn extends ColumnDefinition
{
	ResultColumn(JobTable table, String name, int width)
	{
		super(name, 100);
	}

	@Override
	public final String getText(Object item) 
	{ 
        BuildJob job = (BuildJob)item;
        // A job with no result yet shows "-"; otherwise failed() chooses between "Failed" and
        // "Succeeded".
        if (job.getResult() == null)
        {
            return "-";
        }
		else if (job.getResult().failed())
        {
            return "Failed";
        }
        else
        {
            return "Succeeded";
        }
	}
}
