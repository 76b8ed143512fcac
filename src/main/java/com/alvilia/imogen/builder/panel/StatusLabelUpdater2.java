/*
 * Keeps six status labels in step with the remote cache and the build statistics. update may be
 * called on any thread, so it only queues this object on the display with asyncExec. run then
 * rereads every value from both singletons and writes all six labels, and does nothing if the
 * window's shell is disposed. Because each run reads fresh values, several queued runs just repeat
 * the same write.
 */
package com.alvilia.imogen.builder.panel;

import java.util.Observable;

import com.alvilia.imogen.builder.BuildStatistics;
import com.alvilia.imogen.builder.RemoteCache;
import com.alvilia.util.ModelObserver;

import org.eclipse.swt.widgets.Label;

final class StatusLabelUpdater2
    implements ModelObserver
{
  private BuildProgressWindow window;
  private final Label addressLabel;
  private final Label statusLabel;
  private final Label passedLabel;
  private final Label failedLabel;
  private final Label skippedLabel;
  private final Label startedLabel;
  
  StatusLabelUpdater2(BuildProgressWindow window, Label addressLabel, Label statusLabel, Label passedLabel, Label failedLabel, Label skippedLabel, Label startedLabel)
  {
    this.window = window;
    this.addressLabel = addressLabel;
    this.statusLabel = statusLabel;
    this.passedLabel = passedLabel;
    this.failedLabel = failedLabel;
    this.skippedLabel = skippedLabel;
    this.startedLabel = startedLabel;
  }
  
  public final void update(Observable observable, Object object)
  {
    this.window.display.asyncExec(this);
  }
  
  public final void run()
  {
    if (!this.window.isShellDisposed())
    {
      this.addressLabel.setText(RemoteCache.getInstance().getAddress().toString());
      this.statusLabel.setText(RemoteCache.getInstance().isConnected() ? "Connected" : "Disconnected");
      // Counts become text by concatenation with an empty string, for example 3 gives "3".
      this.passedLabel.setText("" + BuildStatistics.instance.getPassed());
      this.failedLabel.setText("" + BuildStatistics.instance.getFailed());
      this.skippedLabel.setText("" + BuildStatistics.instance.getSkipped());
      this.startedLabel.setText("" + BuildStatistics.instance.getStarted());
    }
  }
}
