/*
 * Presents the children of a NodeCollection, keeping only those whose toString contains the filter
 * text, ignoring case; with an empty filter every child passes through unchanged.
 */
package com.alvilia.imogen.builder.analysis;

import com.alvilia.imogen.Browsable;
import com.alvilia.imogen.NodeCollection;
import com.alvilia.imogen.builder.BuildManager;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * A filter mixin for a {@link NodeCollection}.
 */
public final class FilterCollection implements Browsable {

    private NodeCollection source;
    private String filterText;

    FilterCollection(final NodeCollection source) {
        this.source = source;
        this.filterText = "";
    }

    final void setFilter(final String filter) {
        // Lowercased once here so browse only lowercases each child's label; for example filter
        // "Main" becomes "main" and matches a child shown as "MainTarget".
        filterText = filter.toLowerCase();
    }

    public void browse(final BuildManager context, final Collection buffer) {

        // With no filter, children go straight into the caller's buffer without a temporary list.
        if (filterText.length() == 0) {
            source.browse(context, buffer);
            return;
        }

        List tmpbuf = new LinkedList();
        source.browse(context, tmpbuf);
        
        for (Object obj : tmpbuf) {
            
            if(obj.toString().toLowerCase().contains(filterText)) {
                buffer.add(obj);
            }            
        }
    }

    @Override
    public final String toString() {
        return "Filter Collection";
    }

}
