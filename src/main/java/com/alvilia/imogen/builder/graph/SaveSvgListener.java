/*
 * Asks for a target file and renders the current graph into it as SVG using the view's current
 * settings, and shows an error dialog if that fails.
 */
package com.alvilia.imogen.builder.graph;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;

final class SaveSvgListener extends SelectionAdapter
{
	private GraphView view;
	
	SaveSvgListener(GraphView view)
	{
		this.view = view;
	}
	
	public final void widgetSelected(SelectionEvent e)
	{
		try
		{
			FileDialog fd = new FileDialog(view.getShell(), SWT.SAVE);
			// The filter patterns only suggest file types; the chosen name is used exactly as it
			// is returned.
			fd.setFilterExtensions(new String[] {"*.svg", "*.xml"});
			String filename = fd.open();
			// A cancelled dialog returns null, so nothing is written.
			if (filename == null) return;
			// Always renders as SVG, even when the .xml filter is chosen. A failure is
			// printed and shown to the user.
			view.grapher.render(view.settings, new File(filename), "svg");
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			MessageBox mb = new MessageBox(view.getShell(), SWT.ICON_ERROR | SWT.OK);
			mb.setText("Save SVG");
			mb.setMessage("The SVG file could not be saved: " + ex.getMessage());
			mb.open();
		}
	}
}
