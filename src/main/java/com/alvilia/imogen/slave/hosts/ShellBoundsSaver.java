/*
 * Keeps a window's position and size between runs in a properties file, under the platform root
 * directory, named after the composite's class. The constructor starts from a 480 by 360 rectangle
 * centred on the primary monitor and replaces it with the four saved values when the file exists.
 * As a control listener, it records the source's bounds after every move or resize, refitting
 * host-panel columns on resize. As a dispose listener, it writes the last recorded bounds back to
 * the file.
 */
package com.alvilia.imogen.slave.hosts;

import com.alvilia.imogen.utils.Platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import lombok.SneakyThrows;

import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

public final class ShellBoundsSaver implements ControlListener, DisposeListener {
    /**
     * Full class name plus ".cfg", so each panel class keeps its own bounds.
     */
    private final File saveFile;
    /**
     * Starts as the centred default or the file's values, and is overwritten on every move or
     * resize event.
     */
    private Rectangle bounds;
    private final Composite composite;

    /**
     * Lets an IOException from opening or reading the file leave the constructor without a throws
     * clause. A file missing any of the four keys makes parseInt receive null, throw, and abort
     * construction.
     */
    @SneakyThrows
    public ShellBoundsSaver(final Composite composite) {
        this.composite = composite;

        Rectangle monitorBounds;
        Rectangle compositeBounds;
        final int x;
        final int y;

        // The shell is resized before its bounds are read, so the centring below works from 480 by
        // 360.
        composite.getShell().setSize(new Point(480, 360));

        // center the default size on the primary monitor
        monitorBounds = composite.getDisplay().getPrimaryMonitor().getBounds();
        compositeBounds = composite.getShell().getBounds();
        // Example: a 1920 by 1080 monitor at (0,0) gives x = (1920 - 480) / 2 = 720 and y = (1080
        // - 360) / 2 = 360.
        x = monitorBounds.x + (monitorBounds.width - compositeBounds.width) / 2;
        y = monitorBounds.y + (monitorBounds.height - compositeBounds.height) / 2;

        this.bounds = new Rectangle(x, y, 480, 360);
        this.saveFile = new File(Platform.getPlatformInfo().getRootDir(), composite.getClass().getName() + ".cfg");

        if (this.saveFile.exists()) {
            final Properties props;
            FileInputStream in;
            int xx;
            int yy;
            int w;
            int h;

            props = new Properties();
            in = new FileInputStream(this.saveFile);

            try {
                props.load(in);
                xx = Integer.parseInt(props.getProperty("shell.x"));
                yy = Integer.parseInt(props.getProperty("shell.y"));
                w = Integer.parseInt(props.getProperty("shell.width"));
                h = Integer.parseInt(props.getProperty("shell.height"));

                this.bounds = new Rectangle(xx, yy, w, h);
            } finally {
                // Closes the stream even when loading or parsing throws.
                in.close();
            }
        }

    }

    public final void controlMoved(final ControlEvent e) {
        this.bounds = ((Composite)e.getSource()).getBounds();
    }

    /**
     * Columns are refitted before the bounds are stored; the instanceof check lets the saver serve
     * composites that are not host panels.
     */
    public final void controlResized(final ControlEvent e) {
        if (this.composite instanceof AbstractHostPanel) {
            ((AbstractHostPanel)this.composite).fitColumns(this.composite.getParent());
        }
        this.bounds = ((Composite)e.getSource()).getBounds();
    }

    public final Rectangle getBounds() {
        return this.bounds;
    }

    @Override
    public final String toString() {
        final StringBuilder b;

        b = new StringBuilder();
        b.append(getClass().getSimpleName());
        b.append('[');
        b.append("bounds=").append(this.bounds);
        b.append(",saveFile=").append(this.saveFile);
        b.append(']');
        return b.toString();
    }

    /**
     * Saves the bounds last recorded by a move or resize, or the startup bounds if no such event
     * arrived. An IOException is printed and does not stop disposal.
     */
    public final void widgetDisposed(final DisposeEvent e) {

        final Properties props;
        FileOutputStream out;

        props = new Properties();
        props.setProperty("shell.x", Integer.toString(this.bounds.x));
        props.setProperty("shell.y", Integer.toString(this.bounds.y));
        props.setProperty("shell.width", Integer.toString(this.bounds.width));
        props.setProperty("shell.height", Integer.toString(this.bounds.height));

        try {
            out = new FileOutputStream(this.saveFile);
            try {
                props.store(out, "Arse");
            } finally {
                out.close();
            }
        } catch (final IOException x) {
            x.printStackTrace();
        }
    }
}
