/*
 * Base class for a console-style window that shows text as white monospaced lines on black in its
 * own top-level shell. The constructor creates and opens the shell with its colours and font.
 * appendLine and appendNewline may be called from any thread: appendText runs the update on the
 * display thread with syncExec and skips it once the shell is disposed. waitForClose either runs
 * the event loop or polls until the window closes, and startWorker starts a SafeThread given this
 * window as its callback.
 */
package com.alvilia.imogen.builder.dependencies;

import com.alvilia.imogen.ui.Images;
import com.alvilia.imogen.utils.Callback;
import com.alvilia.imogen.utils.Platform;
import com.alvilia.imogen.utils.SafeThread;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public abstract class TextLogWindow implements Callback {
    private Display display;
    protected Shell shell;
    protected Text text;
    Color foreground;
    Color background;
    Font font;

    protected TextLogWindow(Display display, String title) {
        this.display = display;
        this.shell = new Shell(display);
        this.shell.setText(title);
        this.shell.setLayout(new FillLayout());
        this.shell.setImage(Images.getImogenIcon16());
        this.foreground = new Color(display, 255, 255, 255);
        this.background = new Color(display, 0, 0, 0);
        // The point size is 12 on Mac and 9 everywhere else.
        this.font = new Font(display, "Courier New", Platform.isMac()?12:9, 0);
        this.text = new Text(this.shell, 2826);
        this.text.setBackground(this.background);
        this.text.setForeground(this.foreground);
        this.text.setFont(this.font);
        this.shell.addDisposeListener(new OutputDisposeListener(this));
        this.shell.open();
    }

    public final synchronized void appendLine(String line) {
        this.appendText(line + "\n");
    }

    public final synchronized void appendNewline() {
        this.appendText("\n");
    }

    private synchronized void appendText(String text) {
        if(!this.shell.isDisposed()) {
            // syncExec blocks the caller until the text has been added; because the methods are
            // synchronized, concurrent callers append one at a time.
            this.display.syncExec(new AppendOutputRunnable(this, text));
        }

    }

    /**
     * Pass true only on the display thread, where the loop keeps dispatching events; with false,
     * another thread just checks every 100 ms.
     */
    public final void waitForClose(boolean blocking) {
        while(!this.shell.isDisposed()) {
            if(blocking) {
                if(!this.display.readAndDispatch()) {
                    this.display.sleep();
                }
            } else {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }

    }

    protected final void startWorker() {
        (new SafeThread(this)).start();
    }
}
