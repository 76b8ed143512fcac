package com.alvilia.imogen.ui;

import java.lang.reflect.Array;
import java.util.Observable;
import java.util.Observer;

import com.alvilia.collect.ObservableList2;
import com.alvilia.imogen.error.BuildException;
import org.eclipse.swt.widgets.Composite;

/**
 * Refreshes when the list notifies its observers, and stops observing when the table is disposed.
 */
public abstract class ObservableTableView extends SortableTableView implements Observer {

    protected ObservableList2 model;
    private Class itemClass;

    public ObservableTableView(Composite parent, ObservableList2 model) {
        this(parent, model, 0);
    }

    public ObservableTableView(Composite parent, ObservableList2 model, int style) {
        this(parent, model, style, null);
    }

    public ObservableTableView(Composite parent, ObservableList2 model, int style, Class itemClass) {
        super(parent, style);
        this.model = model;
        this.itemClass = itemClass;
        model.addObserver(this);
        getTable().addDisposeListener(new ObserverRemover(this));
        setInput(model);
    }

    @Override
    protected Object[] loadItems() {
        try {
            Object[] all = model.toArray();
            // Returning null yields an empty table and leaves itemClass unset, so a later first
            // item can still decide it.
            if (all.length == 0) {
                return null;
            }
            if (itemClass == null) {
                // Without an explicit class, the first item's class types the array. An item of an
                // unrelated class then fails the copy and is wrapped below.
                itemClass = all[0].getClass();
            }
            Object[] copy = (Object[]) Array.newInstance(itemClass, all.length);
            System.arraycopy(all, 0, copy, 0, all.length);
            return copy;
        } catch (Exception e) {
            throw new BuildException("Exception thrown getting array from " + model, e);
        }
    }

    public void update(Observable dependency, Object arg) {
        // The refresh is posted to the display thread, where SWT requires widget access.
        display.asyncExec(new ObservableUpdater(this, dependency));
    }
}
