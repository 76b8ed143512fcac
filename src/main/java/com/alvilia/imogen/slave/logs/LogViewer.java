/*
 * Builds a log window inside the given shell. It shows the file path, an icon and a read-only
 * monospaced text area loaded with the whole file. After laying out, sizing, centering and opening
 * the shell, it creates a LogTailer, displays the absolute path and appends readAll's output.
 * Later lines arrive only when a caller invokes flushNewLines, one line per call, or write, which
 * appends raw text. A hidden text field echoes its own changes to standard output through
 * ConsoleEchoListener.
 */
package com.alvilia.imogen.slave.logs;

import com.alvilia.imogen.ui.Images;
import com.alvilia.imogen.utils.Platform;

import java.io.File;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public final class LogViewer extends Composite
  implements LineSink
{
  private Label iconLabel = null;
  private Text logText = null;
  private Label pathLabel = null;
  private final LogTailer reader;
  private Text hiddenText = null;

  public LogViewer(Shell shell, File fLog) { super(shell, 64);

    GridData gridData1 = new GridData();
    gridData1.horizontalAlignment = GridData.FILL;
    gridData1.grabExcessHorizontalSpace = true;
    gridData1.verticalAlignment = GridData.CENTER;
    // Creation order fixes grid cells: the path label, the invisible hiddenText and the icon label
    // fill the three columns of the first row. logText then takes the second row, spanning all
    // three.
    this.pathLabel = new Label(this, 0);
    this.pathLabel.setText("");
    this.pathLabel.setFont(JFaceResources.getFontRegistry().get("org.eclipse.jface.defaultfont"));
    this.pathLabel.setLayoutData(gridData1);
    GridData gridData = new GridData();
    gridData.horizontalSpan = 3;
    gridData.grabExcessVerticalSpace = true;
    gridData.horizontalAlignment = GridData.FILL;
    gridData.verticalAlignment = GridData.FILL;
    gridData.grabExcessHorizontalSpace = true;
    GridLayout gridLayout = new GridLayout();
    gridLayout.numColumns = 3;
    gridLayout.marginHeight = 3;
    gridLayout.marginWidth = 3;
    gridLayout.horizontalSpacing = 3;
    gridLayout.verticalSpacing = 3;
    setLayout(gridLayout);
    setSize(new Point(466, 309));
    // Still occupies the middle cell of the first row while invisible, because its layout data
    // does not exclude it.
    this.hiddenText = new Text(this, 2048);
    this.hiddenText.setBackground(Display.getCurrent().getSystemColor(29));
    this.hiddenText.setVisible(false);
    this.iconLabel = new Label(this, 0);
    this.iconLabel.setText("Label");
    this.iconLabel.setImage(Images.loadImage("logo32.png"));
    this.logText = new Text(this, 770);
    // A Font holds an operating system resource that garbage collection does not free, so the
    // listener below disposes it together with logText.
    final Font logFont = new Font(Display.getDefault(), "Courier New", Platform.isOsx() ? 10 : 8, 0);
    this.logText.setFont(logFont);
    this.logText.addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        logFont.dispose();
      }
    });
    this.logText.setEditable(false);
    this.logText.setBackground(Display.getCurrent().getSystemColor(29));
    this.logText.setLayoutData(gridData);

    this.hiddenText.addModifyListener(new ConsoleEchoListener(this));

    shell.setLayout(new FillLayout());
    // The shell size is set before its bounds are read, so the centering uses 800x600. For
    // example, a 1920x1080 monitor at 0,0 gives x = 560 and y = 240.
    shell.setSize(new Point(800, 600));
    shell.setText("Log Viewer");
    shell.setImages(Images.getSlaveIdleIcons());
    // center the shell on the primary monitor
    Monitor monitor = getDisplay().getPrimaryMonitor();
    Rectangle prect = monitor.getBounds();
    Rectangle srect = shell.getBounds();
    int x = prect.x + (prect.width - srect.width) / 2;
    int y = prect.y + (prect.height - srect.height) / 2;
    shell.setLocation(x, y);
    shell.open();

    // The tailer is created only after the shell is open. readAll then sets its offset to the end
    // of the file, so flushNewLines shows only lines appended after this point.
    this.reader = new LogTailer(fLog);
    this.pathLabel.setText(fLog.getAbsolutePath());
    this.logText.append(this.reader.readAll().toString());
  }

  public final void flushNewLines() {
    String line = this.reader.readNextLine();
    // readNextLine runs even when logText is disposed, so the line is consumed and dropped if the
    // window has closed.
    if ((line != null) && (!this.logText.isDisposed())) {
      this.logText.append(line);
      // readNextLine strips the terminator, so it is added back here. write, by contrast, appends
      // data without a newline.
      this.logText.append("\n");
    }
  }

  public final void write(String data) {
    this.logText.append(data);
  }
}
