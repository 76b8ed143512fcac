/*
 * List dialog whose rows are BuildFile items, each shown by its full path.
 */
package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.BuildFile;

import java.util.Collection;

import org.eclipse.swt.widgets.Shell;

final class CommandListDialog extends ListDialog
{
	CommandListDialog(ResourceSearch search, Shell parent, String title, String message, Collection items, int currentIndex, boolean canModify)
	{
		super(parent, title, message, items, 3, false);
	}

    /* (non-Javadoc)
     * @see com.alvilia.imogen.builder.panel.ListDialog#getText(java.lang.Object)
     */
    @Override
    public final String getText(Object item)
    {
        // Every item must be a BuildFile; any other type throws ClassCastException.
        BuildFile resource = (BuildFile)item;
        return resource.getFullPath();
    }
}
