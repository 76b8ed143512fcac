package com.alvilia.imogen.builder.dependencies;

import java.util.List;

import com.alvilia.imogen.Target;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;

final class JobResourceCollector implements ICheckStateListener {
    private final List items;
    private final CheckboxTreeViewer source;

    JobResourceCollector(FilterTableComposite viewer, List target, CheckboxTreeViewer source) {
        this.items = target;
        this.source = source;
    }

    public final void checkStateChanged(org.eclipse.jface.viewers.CheckStateChangedEvent event) {
        this.items.clear();
        Object[] elements = this.source.getCheckedElements();
        int length = elements.length;

        for(int i = 0; i < length; ++i) {
            Object element = elements[i];
            if(element instanceof Target) {
                this.items.add((Target)element);
            }
        }

    }
}
