/*
 * Rebuilds a shared list from the current elements of a source, keeping only Target instances. a()
 * clears the list before filtering, so each call leaves the list matching the source's latest
 * contents instead of adding to it. The viewer argument is not stored.
 */
package com.alvilia.imogen.builder.dependencies;

import java.util.List;

import com.alvilia.imogen.Target;

import org.a.a.a.B;
import org.a.a.a.bA;

final class JobResourceCollector implements bA {
    private final List items;
    private final B source;

    JobResourceCollector(FilterTableComposite viewer, List target, B source) {
        this.items = target;
        this.source = source;
    }

    public final void a() {
        this.items.clear();
        Object[] elements = this.source.a();
        int length = elements.length;

        for(int i = 0; i < length; ++i) {
            Object element = elements[i];
            if(element instanceof Target) {
                this.items.add((Target)element);
            }
        }

    }
}
