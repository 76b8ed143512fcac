/*
 * Browsable whose only child is the item given at construction, letting a viewer input show that
 * item as its single top-level element.
 */
package com.alvilia.imogen.builder.analysis;

import com.alvilia.imogen.Browsable;
import com.alvilia.imogen.builder.BuildManager;

import java.util.Collection;

/**
 * Browses to a single fixed item.
 */
final class SingleItemBrowsable implements Browsable {

    private final Browsable item;

    SingleItemBrowsable(AnalysisWindow p, Browsable item) {
        this.item = item;
    }

    public void browse(BuildManager context, final Collection buffer) {

        buffer.add(item);
    }
}
