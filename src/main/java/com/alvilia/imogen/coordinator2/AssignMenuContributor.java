package com.alvilia.imogen.coordinator2;

import com.alvilia.imogen.coordinator.Slave2;
import com.alvilia.imogen.coordinator.Coordinator;
import com.alvilia.imogen.ui.Images;
import com.alvilia.imogen.ui.contextmenu.MenuContributor;

import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public final class AssignMenuContributor implements MenuContributor {
    private Coordinator coordinator;
    
    AssignMenuContributor(Coordinator coordinator) {
        this.coordinator = coordinator;
    }
    
    public final void contribute(Menu menu, List targets) {
        List clients = coordinator.getJobs();
        
        // A cascade item, so it opens a submenu listing every client. The item is disabled when
        // no clients are connected.
        MenuItem assignItem = new MenuItem(menu, SWT.CASCADE);
        assignItem.setText("Assign to...");
        assignItem.setImage(Images.loadImage("lightning.png"));
        assignItem.setEnabled(!clients.isEmpty());
        Menu submenu = new Menu(assignItem);
        assignItem.setMenu(submenu);
        
        Iterator<Slave2> iterator = clients.iterator();
        
        while (iterator.hasNext()) {
            Slave2 host = iterator.next();
            // Each client becomes a radio item. Choosing one assigns all the selected targets to
            // that client.
            MenuItem subMenuItem = new MenuItem(submenu, SWT.RADIO);
            subMenuItem.setText(host.describe());
            subMenuItem.addSelectionListener(new AssignSelectionListener(this, targets, host));
        }
    }
}
