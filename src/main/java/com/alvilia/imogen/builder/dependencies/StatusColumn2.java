/*
 * Icon-only column for a BuildPanel that picks one of five owner icons for each BuildTask. The
 * width argument is ignored and the column is 24 wide.
 */
package com.alvilia.imogen.builder.dependencies;

import org.eclipse.swt.graphics.Image;

import com.alvilia.imogen.builder.export.BuildTask;
import com.alvilia.imogen.ui.ColumnSpec;

final class StatusColumn2 extends ColumnSpec {
	private BuildPanel owner;
	
	StatusColumn2(final BuildPanel owner, final String title, final int width) {
		super(title, 24);
		this.owner = owner;
	}

	@Override
	public String getText(final Object object) {
		return null;
	}
	
	@Override
	public Image getImage(final Object object) {
        final BuildTask task = (BuildTask) object;
        // The first matching case wins: done with no message is success, done with any message is
        // failure, the task that owner.model2 reports as current (compared by reference) is
        // building, a task that shouldRun is waiting, and anything else is skipped.
        if (task.isDone()) {
        	if (task.getMessage() == null)
            	return owner.succeededIcon;
            return owner.failedIcon;
        }

        if (owner.model2 != null && owner.model2.getCurrentTask() == task)
            return owner.buildingIcon;

        if (task.shouldRun())
            return owner.waitingIcon;

        return owner.skipIcon;
	}
}
