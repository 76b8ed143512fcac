package com.alvilia.imogen.ui;

import java.lang.reflect.Array;
import java.util.Observable;
import java.util.Observer;

import com.alvilia.imogen.error.BuildException;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;

/**
 * Refreshes when the list notifies its observers, and stops observing when the table is disposed.
 */
public abstract class ObservableTableView extends SortableTableView implements Observer {

    /**
     * An observable list: a util.ObservableList or a collect.ObservableList2, both of which extend
     * Observable and implement List.
     */
    protected Observable model;
    private Class itemClass;

    public ObservableTableView(Composite parent, Observable model) {
        this(parent, model, 0);
    }

    public ObservableTableView(Composite parent, Observable model, int style) {
        this(parent, model, style, null);
    }

    public ObservableTableView(Composite parent, Observable model, int style, Class itemClass) {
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
            Object[] all = ((java.util.List) model).toArray();
            // Returning null yields an empty table.
            if (all.length == 0) {
                return null;
            }
            Class cls = itemClass;
            if (cls == null) {
                // Without an explicit class, the closest class shared by all current items types
                // the array.
                cls = all[0].getClass();
                for (int i = 1; i < all.length; i++) {
                    while (all[i] != null && !cls.isInstance(all[i])) {
                        cls = cls.getSuperclass();
                    }
                }
            }
            Object[] copy = (Object[]) Array.newInstance(cls, all.length);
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

    /**
     * Stops observing the model once the table is disposed. (The top-level ui/ObserverRemover does
     * the same for ObservableTable.)
     */
    static final class ObserverRemover implements DisposeListener {

        private ObservableTableView owner;

        ObserverRemover(ObservableTableView owner) {
            this.owner = owner;
        }

        public final void widgetDisposed(DisposeEvent e) {
            // Otherwise the model keeps the disposed view as an observer and keeps posting refreshes
            // for it.
            owner.model.deleteObserver(owner);
        }
    }
}
