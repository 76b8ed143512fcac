package com.alvilia.imogen.builder.timeline;

import com.alvilia.imogen.builder.remote.BuildInfo;
import com.alvilia.imogen.builder.remote.WorkerState;

import java.util.LinkedList;
import java.util.List;

/**
 * Internal class for <code>Timeline</code> that represents a worker and the
 * jobs it has previously and currently processed.
 *
 * @see   Timeline
 */
public final class Track
{
  /**
   * Bars, oldest first; guarded by locking the track, since the peer listener and the painter both
   * change it.
   */
  List bars;

  Bar currentBar;

  BuildInfo peer;

  WorkerState state;

  Track(BuildInfo peer)
  {
    this.peer = peer;
    bars = new LinkedList();
    // Every track starts Ready, so its first move away from Ready with a job opens a bar.
    state = WorkerState.Ready;
  }
}
