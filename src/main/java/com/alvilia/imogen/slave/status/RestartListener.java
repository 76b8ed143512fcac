package com.alvilia.imogen.slave.status;

import com.alvilia.imogen.slave.Slave;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

/**
 * Restart button listener. It starts a RestartThread on selection, but only after setSlave has
 * been given a non-null slave. Default selection does nothing.
 */
public final class RestartListener
  implements SelectionListener
{
  private Slave slave;

  public final void widgetDefaultSelected(SelectionEvent e)
  {
  }

  public final void widgetSelected(SelectionEvent e) {
    if (this.slave != null) {
      // The work runs on a new thread, so the UI thread is not blocked while the slave stops and
      // starts.
      new RestartThread(this).start();
    }
  }

  public final void setSlave(Slave slave) {
    this.slave = slave;
  }
}
