/*
 * On selection, opens each selected ToolBase's file, resolved against the builder project's
 * directory, through Platform.openFile.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.ToolBase;
import com.alvilia.imogen.utils.Platform;

import java.io.File;
import java.util.List;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

final class DeleteFilesListener implements Listener
{
	private OpenDefinitionMenu context;
	private final List selected;
	
	DeleteFilesListener(OpenDefinitionMenu context, List selected)
	{
		this.context = context;
		this.selected = selected;
	}
	
	public final void handleEvent(Event arg0)
	{
		for (Object ooh : selected)
		{
			ToolBase tool = (ToolBase)ooh;
			
			// The path is plain concatenation, so on Unix directory "/p" and filename "a.txt" give
			// "/p/a.txt"; every selected item must be a ToolBase or the cast throws.
			Platform.openFile(new File(context.builder.getProject().getDirectory()+File.separator+tool.getFilename()));
		}
	}
}
