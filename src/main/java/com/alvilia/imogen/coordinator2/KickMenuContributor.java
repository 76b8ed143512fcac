package com.alvilia.imogen.coordinator2;

import com.alvilia.imogen.ui.Images;
import com.alvilia.imogen.ui.contextmenu.MenuContributor;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public final class KickMenuContributor implements MenuContributor {

    /**
     * Adds two push items that act on the same selected targets. One only
     * kicks; the other blacklists each address and then kicks.
     */
    public final void contribute(Menu menu, List targets) {
        MenuItem kickItem = new MenuItem(menu, SWT.PUSH);
        kickItem.setText("Kick");
        kickItem.setImage(Images.loadImage("control_eject.png"));
        kickItem.addSelectionListener(new KickSelectionListener(this, targets));

        MenuItem kickBlklistItem = new MenuItem(menu, SWT.PUSH);
        kickBlklistItem.setText("Kick and Blacklist");
        kickBlklistItem.setImage(Images.loadImage("cross.png"));
        kickBlklistItem.addSelectionListener(new KickBlacklistSelectionListener(this, targets));
    }
}
