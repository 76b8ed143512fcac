/*
 * Graph node for a build job, drawn as a pale green parallelogram; the builder sets its label when
 * it creates the node, and its tooltip lists each member job's label.
 */
package com.alvilia.imogen.builder.graph;

import com.alvilia.imogen.Browsable;
import com.alvilia.imogen.builder.jobs.BuildJob;

public final class ElementNode extends GraphNode {

    private String label;

    @Override
    public final String getShape() {
        return "parallelogram";
    }

    @Override
    public final String getColor() {
        return "palegreen";
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    @Override
    public final String getLabel() {
        return label;
    }

    @Override
    public final String describeItem(Browsable item) {
        BuildJob job = (BuildJob) item;
        return job.getLabel();
    }
}
