/*
 * Observable table over a job queue that shows BuildTask rows in two columns, a status icon and a
 * phase name. At construction it keeps the queue model and loads five icons into package-private
 * fields, and both column classes are handed this table.
 */
package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.builder.job.BuildTask;
import com.alvilia.imogen.builder.job.JobQueue;
import com.alvilia.imogen.ui.ColumnDefinition;
import com.alvilia.imogen.ui.Images;
import com.alvilia.imogen.ui.ObservableTable;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public final class StepTable extends ObservableTable {
    JobQueue model;
    Image tickIcon;
    Image alertIcon;
    Image waitIcon;
    Image lightningIcon;
    Image fastForwardIcon;

    public StepTable(Composite parent, JobQueue model, int style) {
        super(parent, model, style, BuildTask.class);
        this.model = model;
        tickIcon = Images.loadImage("tick.png");
        alertIcon = Images.loadImage("exclamation.png");
        waitIcon = Images.loadImage("hourglass.png");
        lightningIcon = Images.loadImage("lightning.png");
        fastForwardIcon = Images.loadImage("control_fastforward.png");
    }

    @Override
    protected final ColumnDefinition[] createColumns() {
        // The status column has an empty title and a width value of 24; the Phase column has a
        // width value of 160.
        return new ColumnDefinition[]{new ToolStatusColumn(this, "", 24), new ToolColumn(this, "Phase", 160)};
    }
}
