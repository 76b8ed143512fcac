/*
 * Serves a two-level tree from a map whose keys are build tools and whose values are lists. Given
 * the map, a() returns its keys; given a tool, it returns that tool's list from the stored map;
 * any other element has no children. c_ goes the other way, from a Target to its task's tool set
 * and from a tool back to the map.
 */
package com.alvilia.imogen.builder.dependencies;

import java.util.List;
import java.util.Map;

import com.alvilia.imogen.BuildTool;
import com.alvilia.imogen.Target;

import org.a.a.a.bp;

final class ResourceTreeContentProvider implements bp {
    private final Map map;

    ResourceTreeContentProvider(FilterTableComposite viewer, Map map) {
        this.map = map;
    }

    public final void a_() {
    }

    public final void a_(Object newInput) {
    }

    public final Object[] a(Object parentElement) {
        if(parentElement instanceof Map) {
            return ((Map)parentElement).keySet().toArray();
        } else if(parentElement instanceof BuildTool) {
            // Precondition: the tool must be a key of the stored map with a List value.
            return ((List)this.map.get((BuildTool)parentElement)).toArray();
        } else {
            return new Object[0];
        }
    }

    public final Object c_(Object element) {
        return element instanceof Target?((Target)element).getTask().getToolSet():(element instanceof BuildTool?this.map:null);
    }

    public final boolean d_(Object element) {
        // d_ builds the full child array only to test whether it is empty.
        return this.a(element).length > 0;
    }

    public final Object[] d(Object inputElement) {
        return this.a(inputElement);
    }
}
