/*
 * Column, 100 wide, that shows each BuildJob's build time as formatted elapsed text.
 */
package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.builder.job2.BuildJob;
import com.alvilia.imogen.ui.ColumnDefinition;
import com.alvilia.util.Formats;

final class TimestampColumn extends ColumnDefinition
{
	TimestampColumn(JobTable table, String name, int width)
	{
		super(name, 100);
	}

    @Override
    public final Comparable getSortValue(Object item)
    {
        BuildJob job = (BuildJob)item;
        return job.getBuildTime();
    }

    @Override
    public final String getText(Object item) 
	{ 
        BuildJob job = (BuildJob)item;
        long buildTime = job.getBuildTime();
        // A build time of zero shows as an empty cell.
        if (buildTime != 0)
        {
            return Formats.formatElapsed(buildTime);
        }
        else
        {
            return "";
        }
	}
}
