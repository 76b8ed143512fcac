package com.alvilia.imogen.ui.tray;

import com.alvilia.imogen.GlobalOptions;
import com.alvilia.imogen.Settings2;
import com.alvilia.imogen.ui.options.ControlPanel;

import java.util.Set;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Display;

/**
 * An adapter for controller options.  First an editor panel 
 * for controller properties is shown, then an arbitrary action
 * is triggered using the changed options.
 */
public abstract class PeersActionListener extends SelectionAdapter {

    /**
     * ControlPanel open for the task, if any.
     */
    ControlPanel task;

    /**
     * Configuration to edit.
     */
    private Settings2 configuration;

    /**
     * Constructs a new listener that edits the specified configuration.
     * 
     * @param config Configuration to edit.
     */
    public PeersActionListener(Settings2 config) {
        this.configuration = config;
    }

    /**
     * Opens a ControlPanel for the options; if there is already
     * a ControlPanel open for the task, simply make the existing
     * one top-level.
     */
    public void widgetSelected(SelectionEvent ignore) {
        // Task open?
        if (task != null && !task.isDisposed()) {
            // Just force to top-level.
            task.getShell().forceActive();
        } else {
            // Fresh task to display.
            task = new ThreadedTaskRunner(this, Display.getDefault(), configuration, GlobalOptions.getInstance().getCentralConfiguration());
            // Each panel receives the central configuration current at the time it opens. The
            // panel clears the task field itself on close or accept, which lets the next selection
            // build a new one.
            task.open();
        }
    }

    /**
     * Invoked when ControlPanel requests action using accepted options.
     * This is invoked in a non-UI thread.
     * 
     * @param options The option settings that shall be used for action.
     */
    public abstract void handle(Set options);
}
