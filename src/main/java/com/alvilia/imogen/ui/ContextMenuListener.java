package com.alvilia.imogen.ui;

import com.alvilia.imogen.ui.contextmenu.ContributorRegistry;
import com.alvilia.imogen.ui.contextmenu.MenuContributor;

import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;

/**
 * Builds a fresh pop-up menu on each menu-detect request, filled by the contributors registered
 * for the current selection.
 */
public final class ContextMenuListener implements Listener {

    private Viewer host;
    private Shell shell;
    Menu menu;

    public ContextMenuListener(Viewer host) {
        this.host = host;
        this.shell = host.getControl().getShell();
        host.getControl().addListener(SWT.MenuDetect, this);

        // Drop the menu and this listener when the host control is disposed.
        host.getControl().addDisposeListener(new MenuDisposeListener(this, host));
    }

    public final void handleEvent(Event event) {
        // The menu is rebuilt for every request.
        if (menu != null) {
            menu.dispose();
            menu = null;
        }
        // The cast requires host.getSelection() to return an IStructuredSelection; any other type
        // throws ClassCastException here.
        final IStructuredSelection source = (IStructuredSelection) host.getSelection();
        final List selection = source.toList();
        // The old menu is disposed before this check, so an empty selection or a disposed shell
        // leaves no menu at all.
        if (!selection.isEmpty() && !shell.isDisposed()) {

            final Set contributors = ContributorRegistry.contributorsFor(selection);
            if (!contributors.isEmpty()) {
                menu = new Menu(shell, SWT.POP_UP);
                for (MenuContributor contributor : (Set<MenuContributor>) contributors) {
                    contributor.contribute(menu, selection);
                }
                // MenuDetect reports display coordinates, which is what Menu.setLocation expects.
                menu.setLocation(event.x, event.y);
                menu.setVisible(true);
                // Clear the reference once the menu has been disposed.
                menu.addDisposeListener(new MenuClearListener(this));
            }
        }
    }
}
