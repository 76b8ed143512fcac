/*
 * Keeps the dashboard's summary labels current. A model notification, from any thread, only posts
 * this object to the SWT display with asyncExec. The real work runs later on the UI thread: it
 * sums CPUs, weighted speed and cache over the dashboard's slave list and writes four labels.
 */
package com.alvilia.imogen.slave.actions;

import com.alvilia.imogen.slave.SlaveInfo;
import com.alvilia.util.Formats;
import com.alvilia.util.ModelObserver;

import java.util.Observable;

final class StatusRefresher
  implements ModelObserver
{
  private SlaveDashboard panel;

  StatusRefresher(SlaveDashboard panel)
  {
    this.panel = panel;
  }

  /**
   * The observable and data are ignored, so each notification triggers a full recount, no matter
   * which slave changed.
   */
  public final void update(Observable observable, Object data) {
    this.panel.panel.getDisplay().asyncExec(this);
  }

  public final void run() {
    // The panel may be disposed between posting and running, and setting text on a disposed label
    // would fail, so nothing is done in that case.
    if (!this.panel.panel.isDisposed())
    {
      int numSlaves = 0;
      int numCpus = 0;
      long cpuSpeed = 0L;
      long cacheSize = 0L;
      for (SlaveInfo info : (Iterable<SlaveInfo>) this.panel.slaveList)
        if (info.hasVersion())
        {
          numSlaves++;
          numCpus += info.getCpus();
          // Speed is weighted by CPU count. For example, a 4-CPU slave at 2000 and a 2-CPU slave
          // at 3000 give 8000 + 6000 = 14000 before formatting.
          cpuSpeed += info.getCpuSpeed() * info.getCpus();
          cacheSize += info.getCache();
        }
      // The count, like the totals, covers only slaves with a version (online).
      this.panel.slavesLabel.setText("Active Slaves: " + numSlaves);
      this.panel.cpusLabel.setText("Total CPUs: " + numCpus);
      this.panel.speedLabel.setText("Total Speed: " + Formats.formatFrequency(cpuSpeed));
      this.panel.cacheLabel.setText("Total Cache: " + Formats.formatBytes(cacheSize));
    }
  }
}
