/*
 * Reuses the host panel layout as a two-column property table for one slave, with a Restart button
 * in place of the start control. showSlave records the slave for the restart listener and rebuilds
 * every row as an Entry array. As an Observer, the panel redraws whenever a Slave observable
 * notifies it.
 */
package com.alvilia.imogen.slave.status;

import com.alvilia.imogen.BuildInfo;
import com.alvilia.imogen.slave.Slave;
import com.alvilia.imogen.slave.hosts.AbstractHostPanel;
import com.alvilia.util.Formats;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.swt.widgets.Composite;

public final class StatusPanel extends AbstractHostPanel
  implements Observer
{
  private final RestartListener restartListener;

  public StatusPanel(Composite parent, int style)
  {
    super(parent, 0, false);

    this.reticulatingBar.setVisible(false);
    this.startButton.setVisible(true);
    this.startButton.setText("Restart");
    this.startButton.pack();
    this.startButton.setEnabled(true);

    this.actionButton.setVisible(false);

    this.hostTable.getColumn(0).setText("Property");
    this.hostTable.getColumn(1).setText("Value");
    // The column titles are set but hidden, since each row's name column already labels its value.
    this.hostTable.setHeaderVisible(false);

    this.statusLabel.setVisible(true);
    this.statusLabel.setText("Protocol Version " + BuildInfo.VERSION);

    // These two providers only work together with an Object[] of Entry as input, which is what
    // showSlave supplies.
    this.tableHelper.setContentProvider(new ElementsContentProvider());
    this.tableHelper.setLabelProvider(new PropertyLabelProvider());

    this.restartListener = new RestartListener();
    // Both listeners sit on the same button, in this order. A click first starts the restart
    // thread, then disposes this panel.
    this.startButton.addSelectionListener(this.restartListener);
    this.startButton.addSelectionListener(new ClosePanelListener(this));
  }

  protected final String getTitle()
  {
    return "Status";
  }

  public final void showSlave(Slave slave)
  {
    // Recording the slave is what allows the Restart button to act at all. Before the first
    // showSlave call, clicks start no thread.
    this.restartListener.setSlave(slave);

    List entries = new LinkedList();
    // The start time is read as milliseconds since the epoch and shown using Date.toString's
    // default format.
    entries.add(new Entry("Start Time", new Date(slave.getStartTime()).toString()));
    entries.add(new Entry("Architecture", slave.getOs()));
    entries.add(new Entry("MAC Address", slave.getMacAddress()));

    entries.add(new Entry("Team", slave.getOptions().getTeam()));
    entries.add(new Entry("Status", String.valueOf(slave.getCurrentStatus())));

    // Memory figures describe this JVM, not the slave object. For example, total 512 MB and free 128
    // MB show 384 MB used.
    long maxMem = Runtime.getRuntime().maxMemory();
    long freeMem = Runtime.getRuntime().freeMemory();
    entries.add(new Entry("Memory Max", Formats.formatBytes(maxMem)));
    entries.add(new Entry("Memory Used", Formats.formatBytes(Runtime.getRuntime().totalMemory() - freeMem)));
    entries.add(new Entry("Memory Free", Formats.formatBytes(freeMem)));
    entries.add(new Entry("Min Disk Free (MB)", slave.getOptions().getMinimumFreeDiskSpaceMB()));

    long freeDisk = slave.getFreeDiskSpaceMB();
    // A negative free-disk value is shown as unknown instead of a number.
    Entry diskEntry = freeDisk < 0L ? new Entry("Disk Free (MB)", "unknown") : new Entry("Disk Free (MB)", freeDisk);
    entries.add(diskEntry);

    entries.add(new Entry("Jobs Completed", slave.getNumJobs()));
    entries.add(new Entry("Files Received", slave.getNumFiles()));

    // Zero fetches shows a dash to avoid dividing by zero. For example, 30 hits out of 40 fetches
    // gives 100.0 * 30 / 40 = 75.0, shown as 75.0%.
    entries.add(new Entry("Cache Hits", slave.getCacheFetches() == 0 ? "-" : new StringBuilder(String.valueOf(100.0F * slave.getCacheHits() / slave.getCacheFetches())).append("%").toString()));

    entries.add(new Entry("Idle Delay", 1000));
    for (int i = 0; i < slave.getOptions().getNumWorkers(); i++) {
      entries.add(new Entry("Worker-" + i, "Idle"));
    }

    // Hash lookup is turned on before setInput, so the viewer builds its element map for the new
    // rows.
    this.tableHelper.setUseHashlookup(true);
    this.tableHelper.setInput(entries.toArray());
  }

  public final void update(Observable o, Object arg)
  {
    // Notifications from other observables are ignored, and the arg value is not used.
    if ((o instanceof Slave))
      showSlave((Slave)o);
  }
}
