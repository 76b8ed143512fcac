/*
 * A ColumnTable whose rows are the contents of an ObservableList. It observes the list and uses it
 * as the viewer input. Each change notification is posted to the UI thread with asyncExec as an
 * ObservableUpdater. On refresh, getItems copies the list into a fresh typed array, which
 * ColumnTable then sorts without touching the list.
 */
package com.alvilia.imogen.ui;

import com.alvilia.imogen.error.BuildException;
import com.alvilia.util.ObservableList;

import java.lang.reflect.Array;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.swt.widgets.Composite;

public abstract class ObservableTable
    extends ColumnTable
    implements
        Observer

{
    protected ObservableList collection;
    private Class elementType;



    public ObservableTable( Composite parent, ObservableList collection )
    {
        this( parent, collection, 0 );
    }

    public ObservableTable( Composite parent, ObservableList collection, int style )
    {
        this( parent, collection, style, null );
    }

    public ObservableTable( Composite parent, ObservableList collection, int style,
            Class elementType )
    {
        super( parent, style );
        this.collection = collection;
        this.elementType = elementType;
        
        collection.addObserver( this );
        getTable().addDisposeListener( new ObserverRemover( this ) );
        setInput( collection );
    }

    @Override
    protected Object[] getItems()
    {
        try
        {
            Object[] raw = collection.toArray();
            if ( raw.length == 0 )
            {
                return null;
            }
            else
            {
                // Without an explicit element type, the first row's class is taken and kept: if
                // that row is a String, later refreshes build String[], and an element of another
                // type makes the copy throw, which is wrapped below.
                if ( elementType == null )
                    elementType = raw[0].getClass();
                Object[] newArray = (Object[]) Array.newInstance( elementType, raw.length );
                System.arraycopy( raw, 0, newArray, 0, raw.length );
                return newArray;
            }
        }
        catch ( Exception e )
        {
            throw new BuildException( "Exception thrown getting array from "
                + collection, e );
        }
    }


    public void update( Observable o, Object arg )
    {
        display.asyncExec( new ObservableUpdater( this, o ) );
    }
}
