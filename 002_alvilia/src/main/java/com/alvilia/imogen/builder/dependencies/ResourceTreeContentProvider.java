package com.alvilia.imogen.builder.dependencies;

import java.util.List;
import java.util.Map;

import com.alvilia.imogen.Tool;
import com.alvilia.imogen.Target;

import org.eclipse.jface.viewers.ITreeContentProvider;

final class ResourceTreeContentProvider implements ITreeContentProvider {
    private final Map map;

    ResourceTreeContentProvider(FilterTableComposite viewer, Map map) {
        this.map = map;
    }

    public final void dispose() {
    }

    public final void inputChanged(org.eclipse.jface.viewers.Viewer viewer, Object oldInput, Object newInput) {
    }

    public final Object[] getChildren(Object parentElement) {
        if(parentElement instanceof Map) {
            return ((Map)parentElement).keySet().toArray();
        } else if(parentElement instanceof Tool) {
            return ((List)this.map.get((Tool)parentElement)).toArray();
        } else {
            return new Object[0];
        }
    }

    public final Object getParent(Object element) {
        return element instanceof Target?((Target)element).getJob().getTool():(element instanceof Tool?this.map:null);
    }

    public final boolean hasChildren(Object element) {
        return this.getChildren(element).length > 0;
    }

    public final Object[] getElements(Object inputElement) {
        return this.getChildren(inputElement);
    }
}
