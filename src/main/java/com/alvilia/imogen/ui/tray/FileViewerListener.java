/*
 * Opens a LogViewer on a file in a new shell when its widget is selected. It then runs a nested
 * event loop, so widgetSelected returns only once that shell is disposed.
 */
package com.alvilia.imogen.ui.tray;

import java.io.File;
import java.io.IOException;

import com.alvilia.imogen.slave.logs.LogViewer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public final class FileViewerListener extends SelectionAdapter {

    private File file;

    public FileViewerListener(File file) {
        this.file = file;
    }

    @Override
    public final void widgetSelected(SelectionEvent event) {
        try {
            Display display = Display.getDefault();
            Shell shell = new Shell(display);

            LogViewer viewer = new LogViewer(shell, file);

            // Run the event loop until the viewer's shell is closed.
            while (!shell.isDisposed()) {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }

                // flushNewLines runs after every dispatch or wake-up, not only after events aimed
                // at the viewer.
                viewer.flushNewLines();
            }
        } catch (Exception e) {
            // Exceptions from creating or running the viewer are printed instead of being passed
            // on to SWT.
            e.printStackTrace();
        }
    }
}
