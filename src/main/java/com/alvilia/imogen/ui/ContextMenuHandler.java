/*
 * Shows a popup menu for the current selection of a viewer. The constructor attaches this handler
 * to the viewer's control for menu-detect events. Each event disposes any previous menu, asks
 * ActionRegistry which populators match the selected objects, lets each one add its items to a new
 * popup menu, and shows that menu at the event position. Nothing is shown when the selection is
 * empty, the shell is gone or no populator matches.
 */
package com.alvilia.imogen.ui;

import com.alvilia.imogen.ui.menu.ActionRegistry;
import com.alvilia.imogen.ui.menu.MenuPopulator;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;

public final class ContextMenuHandler implements Listener
{
    private Viewer owner;
    private Shell shell;
    Menu contextMenu;

    public ContextMenuHandler( Viewer control )
    {
        super();
        this.owner = control;
        this.shell = control.getControl().getShell();
        control.getControl().addListener( SWT.MenuDetect, this );
        control.getControl().addDisposeListener( new DisposeRemoveListener( this, control ) );
    }



    public final void handleEvent( Event event )
    {
        // Only one popup exists at a time; the previous one is disposed before a new one is built.
        if ( contextMenu != null )
        {
            contextMenu.dispose();
            contextMenu = null;
        }

        IStructuredSelection sel = (IStructuredSelection) owner.getSelection();
        List valuesList = sel.toList();
        if ( !valuesList.isEmpty() && !shell.isDisposed() )
        {
            Set hset = ActionRegistry.matchingHandlers( valuesList );
            if ( !hset.isEmpty() )
            {
                contextMenu = new Menu( shell, SWT.POP_UP );
                for ( Iterator it = hset.iterator(); it.hasNext(); )
                {
                    MenuPopulator populator = (MenuPopulator) it.next();
                    populator.populate( contextMenu, valuesList );
                }
                contextMenu.setLocation( event.x, event.y );
                contextMenu.setVisible( true );
                contextMenu.addDisposeListener( new ClearOnDisposeListener( this ) );
            }
        }
    }
}
