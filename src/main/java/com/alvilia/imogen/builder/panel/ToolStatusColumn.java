/*
 * Icon-only column, 24 wide, that picks a status image for each BuildTask from the owning
 * StepTable's icons. getText returns null so no text is drawn.
 */
package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.builder.job.BuildTask;
import com.alvilia.imogen.ui.ColumnDefinition;

import org.eclipse.swt.graphics.Image;

final class ToolStatusColumn extends ColumnDefinition
{
	private StepTable owner;

	ToolStatusColumn(StepTable table, String name, int width)
	{
		super(name, 24);
		owner = table;
	}

	@Override
	public final String getText(Object item) 
	{ 
		return null;
	}

	@Override
	public final Image getImage(Object item)
	{
        BuildTask task = (BuildTask)item;
        // An executed task gets the tick when it has no result and the alert otherwise. A task
        // that is not the model's current job gets wait if async, else fast-forward. The current
        // job gets lightning.
        if (task.isExecuted())
        {
            return (task.getResult() == null) ? owner.tickIcon : owner.alertIcon;
        }
        else if (owner.model == null || owner.model.getCurrentJob() != task)
        {
        	return task.isAsync() ? owner.waitIcon : owner.fastForwardIcon;
        }
        else
        {
            return owner.lightningIcon;
        }
	}
}
