/*
 * Keeps an observable list of the registry's WorkerInfo entries whose slot count matches the
 * available flag. The constructor registers a RefreshTask observer on the registry and runs
 * refresh once. dispose unregisters that observer.
 */
package com.alvilia.imogen.builder.analysis;

import com.alvilia.imogen.builder.remote.HostRegistry;
import com.alvilia.imogen.builder.remote.WorkerInfo;
import com.alvilia.util.ObservableList;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Observer;

/**
 * An <code>ObservableList</code> that is refreshed from a {@link
 * HostRegistry}.
 */
public final class PeerList extends ObservableList
{
  private boolean available;
  private Observer observer;
  private HostRegistry model;

  public PeerList(HostRegistry model, boolean available)
  {
    super(new ObservableList(new LinkedList()));
    this.available = available;
    this.model = model;
    model.addObserver(observer = new RefreshTask(this));
    // Fills the list at once, after model and flag are set.
    refresh();
  }

  final synchronized void refresh()
  {
    // Scans a snapshot, so removing items does not disturb the loop.
    Object[] working = toArray();

    for (int i = 0, len = working.length; i < len; i++)
    {
      WorkerInfo item = (WorkerInfo)working[i];

      // Drops entries that no longer match, such as a true-list host whose slot count fell to 0,
      // and entries whose host has left the registry.
      if ((!isAvailable(item)) || model.getHost(item.getHost()) == null)
      {
        remove(item);
      }
    }

    Iterator i = model.getHosts().iterator();

    while (i.hasNext())
    {
      WorkerInfo item = (WorkerInfo)i.next();

      // The contains check keeps a host already listed from being added twice.
      if (isAvailable(item) && (!contains(item)))
      {
        add(item);
      }
    }
  }

  private boolean isAvailable(WorkerInfo info)
  {
    // The true list holds hosts with at least one worker slot, the false list those with none.
    if ((info.getTaskCount() > 0) == available)
    {
      return true;
    }

    return false;
  }

  public final void dispose()
  {
    model.deleteObserver(observer);
  }

}
