/*
 * Each run2 queues the RedrawTask on the panel's display and hands this Action to TimeoutManager
 * with a delay of 1000/frequency milliseconds, doing neither once the shell is disposed. The task
 * redraws a control or calls an ab, whichever setter ran last, since each setter clears the other.
 */
package com.alvilia.imogen.ui;

import com.alvilia.imogen.builder.Action;
import com.alvilia.imogen.builder.TimeoutManager;

import org.a.a.a.ab;
import org.eclipse.swt.widgets.Control;

public final class RedrawScheduler implements Action {

    TabbedPanel owner;
    private Runnable redrawTask;
    private int frequency;

    Control redrawControl;

    ab updatable;

    public RedrawScheduler(TabbedPanel owner) {
        this.owner = owner;
        // frequency is runs per second: 1 gives a 1000 ms delay and 4 gives 250 ms;
        // setFrequency(0) makes the next run2 throw ArithmeticException.
        this.frequency = 1;
        redrawTask = new RedrawTask(this);
        run2();
    }

    public final void run2() {
        if (!owner.isShellDisposed()) {
            owner.runAsync(redrawTask);
            TimeoutManager.getInstance().schedule(this, 1000 / frequency);
        }
    }

    public final void setRedrawControl(Control redrawControl) {
        this.redrawControl = redrawControl;
        this.updatable = null;
    }

    public final void setUpdatable(ab updatable) {
        this.redrawControl = null;
        this.updatable = updatable;
    }

    public final void setFrequency(int frequency) {
        this.frequency = frequency;
    }
}
