package com.alvilia.imogen.coordinator2;

import com.alvilia.imogen.ui.Images;
import com.alvilia.imogen.ui.contextmenu.MenuContributor;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public final class AllowMenuContributor implements MenuContributor {

    /**
     * A single push item that removes the selected addresses from the
     * blacklist.
     */
    public final void contribute(Menu menu, List targets) {        
        MenuItem allowItem = new MenuItem(menu, SWT.PUSH);
        allowItem.setText("Allow");
        allowItem.setImage(Images.loadImage("accept.png"));
        allowItem.addSelectionListener(new AllowSelectionListener(this, targets));
    }
}
