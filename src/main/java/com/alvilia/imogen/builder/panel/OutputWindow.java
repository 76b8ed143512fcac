package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.ui.Images;
import com.alvilia.imogen.utils.Platform;
import com.alvilia.imogen.utils.SafeThread;
import com.alvilia.imogen.utils.Task;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Maintains a window displaying text output upon the appendLine()
 * method being called.
 * 
 * This allows the progress of a task to be displayed visually while
 * it is still running.
 * 
 * The caller may wait for the user to close the window by calling
 * the waitForClose() method when they are finished.
 */
public abstract class OutputWindow implements Task {
	private Display display;
	protected Text text;
	
	Color foreground;
	Color background;
	Font  font;
	
	protected Shell shell;
	
	/**
	 * Constructor. Opens the minimal window for which the caller may
	 * start to submit its output.
	 * 
	 * @param display       the display to open the window on
	 * @param shellTitle	the title of the SWT shell to be displayed
	 *                      to the user for this output
	 */
	protected OutputWindow(final Display display, final String shellTitle) {
		this.display = display;
		shell = new Shell(display);
		shell.setText(shellTitle);
		shell.setLayout(new FillLayout());
		shell.setImage(Images.getBuilderIcon16());
		
		// Output is shown as white text on a black background.
		foreground = new Color(display, 0xff, 0xff, 0xff);
		background = new Color(display, 0x00, 0x00, 0x00);
		// The font is Courier New, at size 12 on OS X and 9 elsewhere.
		font = new Font(display, "Courier New", Platform.isOsx() ? 12 : 9, SWT.NONE);
		
		text = new Text(shell, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY | SWT.MULTI);
		text.setBackground(background);
		text.setForeground(foreground);
		text.setFont(font);
		// The colours and font are created for this window alone, and DisposeCleanup gets this
		// window when the shell is disposed.
		shell.addDisposeListener(new DisposeCleanup(this));

		// The shell opens in the constructor, so output can be appended at once.
		shell.open();
	}
	
	/**
	 * Appends the given msg to the display and adds a newline.
	 * Returns once the text has been appended on the display thread.
	 * 
	 * @param newText      the text to append to the display
	 */
	public final synchronized void appendLine(final String newText) {
		// String.valueOf turns a null argument into the text "null".
		appendText(new StringBuilder(String.valueOf(newText)).append("\n").toString());
	}
	
	/**
	 * Appends a newline.  
	 * Returns once the text has been appended on the display thread.
	 */
	public final synchronized void newLine() {
		appendText("\n");
	}
	
	/**
	 * Appends to the display the given msg, unless the window has
	 * already been closed.
	 * Returns once the text has been appended on the display thread.
	 * 
	 * @param newText      the text to append to the display
	 */
	public final synchronized void appendText(final String newText) {
		// syncExec blocks until the display thread has appended the text. Together with
		// synchronized, this keeps lines from concurrent callers in call order. Text sent after
		// the window closes is dropped.
		if (!shell.isDisposed()) {
			display.syncExec(new AppendTextTask(this, newText));
		}
	}
	
	/**
	 * Waits until the window is closed.
	 * 
	 * @param disableTimer if true, GUI events are dispatched while
	 * waiting; otherwise the window state is polled every 100ms.
	 */
	public final void waitForClose(final boolean disableTimer) {
		// With disableTimer true, this must run on the display thread, because SWT's
		// readAndDispatch requires it. The polling branch suits other threads. An interrupt is
		// printed and waiting continues.
		while(!shell.isDisposed()) {
			if (disableTimer) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}else{
				try {
					Thread.sleep(100);
				}catch(final InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Starts a background thread running this task.
	 */
	protected final void startBackground() {
		// The task runs through SafeThread, and this method returns at once.
		new SafeThread(this).start();
	}
}
