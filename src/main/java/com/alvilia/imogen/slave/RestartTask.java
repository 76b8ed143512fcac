/*
 * Polls once a second through the timeout scheduler until the worker reports that a stop was
 * requested, then restarts the worker's owning slave.
 */
package com.alvilia.imogen.slave;

import com.alvilia.imogen.builder.Task;
import com.alvilia.imogen.builder.TimeoutScheduler;

final class RestartTask implements Task
{
    private SlaveWorker slave;

    RestartTask(SlaveWorker slave)
    {
        this.slave = slave;
    }

    public final void run3()
    {
         // recheck until we can restart
        if (SlaveWorker.isStopRequested(this.slave))
        {
            this.slave.slave.restart();
        }
        else  TimeoutScheduler.getInstance().schedule(this, 1000L);
    }
}
