package com.alvilia.imogen.builder.timeline;

import com.alvilia.imogen.builder.job2.BuildJob;
import com.alvilia.imogen.builder.remote.BuildInfo;
import com.alvilia.imogen.builder.remote.WorkerState;
import com.alvilia.imogen.builder.remote.WorkerListener;

/**
 * Keeps the tracks of a {@link Timeline} in step with the workers it shows.
 */
final class TimelinePeerListener implements WorkerListener
{
  private Timeline timeline;

  TimelinePeerListener(Timeline timeline)
  {
    this.timeline = timeline;
  }

  /**
   * Adds a track for the worker.
   *
   * @param peer  the worker to show.
   */
  public final void onAdded(BuildInfo peer)
  {
    timeline.addTrack(peer);
  }

  /**
   * Opens a bar when the worker leaves the ready state with a job, and closes
   * the current bar when it finishes.
   *
   * @param info  the worker whose state is checked.
   */
  public final void onChanged(BuildInfo info)
  {
    // Workers without a track are ignored, and a report of the same state as last time does
    // nothing.
    Track found = timeline.findTrack(info);
    WorkerState remote = info.getState();

    if (found != null && remote != found.state)
    {
      // Leaving Ready with a job opens a new bar starting now; without a job no bar opens, but the
      // state is still recorded, and a later Finished has no bar to close.
      if (found.state == WorkerState.Ready)
      {
        BuildJob job = info.getJob();

        if (job != null)
        {
          found.currentBar = new Bar(job.getName(),
                                    timeline.elapsedTime());

          // Locked on the track because paintTimeline walks and prunes the same list under that
          // lock.
          synchronized (found)
          {
            found.bars.add(found.currentBar);

            // Keeps at most 16 bars per track by dropping the oldest.
            if (found.bars.size() > 16)
            {
              found.bars.remove(0);
            }
          }
        }
      }
      else if (remote == WorkerState.Finished && found.currentBar != null)
      {
        found.currentBar.endTime = timeline.elapsedTime();
        found.currentBar = null;
      }

      // Set last, because the checks above compare against the previous state.
      found.state = remote;
    }
  }

  /**
   * Removes the worker's track from the timeline.
   *
   * @param info  the worker whose track is removed.
   */
  public final void onRemoved(BuildInfo info)
  {
    timeline.removeTrack(info);
  }
}
