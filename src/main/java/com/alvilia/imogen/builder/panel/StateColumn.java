/*
 * Defines an icon column for the job table that turns each BuildJob's status into one of the
 * table's shared icons, and uses that same status as the row's sort key.
 */
package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.builder.job2.BuildJob;
import com.alvilia.imogen.ui.ColumnDefinition;

import org.eclipse.swt.graphics.Image;

final class StateColumn extends ColumnDefinition
{
	private JobTable owner;

	StateColumn(JobTable table, String name, int width)
	{
		// Created 24 wide whatever the width argument is.
		super(name, 24);
		owner = table;
	}

    /**
     * Sorts by status in enum declaration order.
     */
    @Override
    public final Comparable getSortValue(Object item)
    {
        BuildJob job = (BuildJob)item;
        return job.getStatus();
    }

    @Override
    public final String getText(Object item) 
	{ 
		// Null text leaves the cell as just the status icon.
		return null;
	}

	@Override
	public final Image getImage(Object item)
	{
        BuildJob job = (BuildJob)item;
        // A status not listed here shows no icon.
        switch (job.getStatus())
        {
            case Building:    return owner.lightningIcon;
            case Failed:      return owner.alertIcon;
            case Succeeded:   return owner.tickIcon;
            case Waiting:     return owner.waitIcon;
            default:          return null;
        }
	}
}
