/*
 * Dispose listener that disposes the owning OutputWindow's foreground, background and font
 * resources once the widget is disposed.
 */
package com.alvilia.imogen.builder.panel;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

final class DisposeCleanup implements DisposeListener
{
	private OutputWindow owner;

	DisposeCleanup(OutputWindow progressView)
	{
		owner = progressView;
	}

    public final void widgetDisposed(DisposeEvent event)
    {
    	owner.foreground.dispose();
    	owner.background.dispose();
    	owner.font.dispose();
    }
}
