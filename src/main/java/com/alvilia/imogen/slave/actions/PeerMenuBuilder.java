/*
 * Adds Restart, Pause/Continue, Blacklist/Activate, Update and Administer items to a context menu
 * for a list of HostInfo selections. Each item's enabled state comes from scanning the selection,
 * and each action receives the same list, most of them also the menu's shell. The selection must
 * hold at least one HostInfo. The first element picks the labels and is the reference the others
 * are compared to, and an empty list makes get(0) throw.
 */
package com.alvilia.imogen.slave.actions;

import com.alvilia.imogen.slave.AddressBlacklist;
import com.alvilia.imogen.slave.HostInfo;
import com.alvilia.imogen.system.NetworkUtils;
import com.alvilia.imogen.ui.Images;
import com.alvilia.imogen.ui.contextmenu.MenuContributor;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Generates a consistent context menu for slaves.
 */
public final class PeerMenuBuilder implements MenuContributor {

    final AddressBlacklist slave;

    public PeerMenuBuilder(AddressBlacklist slave) {
        this.slave = slave;
    }


    public final void contribute(Menu menu, List selection) {

        // Enabled only if every host is online; for example [online, offline] breaks at index 1
        // and disables Restart.
        boolean allSelectedHostsOnline = ((HostInfo)selection.get(0)).isOnline();
        for (int i = 1; i < selection.size(); i++) {
            if (!((HostInfo)selection.get(i)).isOnline()) {
                allSelectedHostsOnline = false;
                break;
            }
        }

        MenuItem item;

        item = new MenuItem(menu, SWT.NONE);
        item.setEnabled(allSelectedHostsOnline);
        item.setText("Restart");
        item.setImage(Images.getImage("arrow_rotate_clockwise.png"));
        item.addSelectionListener(new RestartAction(this, menu.getShell(), selection, menu));

        addPauseItem(menu, selection);

        addBlacklistItem(menu, selection);

        addUpdateItem(menu, selection);

        // the admin item is only enabled if every selected host is online and has an admin port
        addAdministerItem(menu, selection);
    }

    private void addPauseItem(Menu menu, List selection) {
        // The first host sets both the label (Continue when it is paused) and the starting enabled
        // value (its isReady). A later host turns the item off only when its paused state differs
        // from the first's and it is ready. With the first host paused and ready, a running, ready
        // second host gives a disabled Continue, while a running host that is not ready leaves it
        // enabled.
        boolean allSelectedHostsPaused = ((HostInfo)selection.get(0)).isReady();
        boolean containsActiveSlaves = ((HostInfo)selection.get(0)).isPaused(); 
        for (int i = 1; i < selection.size(); i++) {
            if (containsActiveSlaves != ((HostInfo)selection.get(i)).isPaused()) {
                if (((HostInfo)selection.get(i)). isReady()) {
                    allSelectedHostsPaused = false;
                    break;
                }
            }
        }

        MenuItem item;
        item = new MenuItem(menu, SWT.NONE);
        item.setEnabled(allSelectedHostsPaused);
        item.setText(containsActiveSlaves ? "Continue" : "Pause");
        item.setImage(containsActiveSlaves ? 
                Images.getImage("control_play_blue.png") :
                Images.getImage("control_pause_blue.png"));
        item.addSelectionListener(new PauseAction(this, menu.getShell(), selection, containsActiveSlaves, menu));
    }

    private void addBlacklistItem(Menu menu, List selection) {
        // Blacklist/activate Menu items
        boolean allSelectedHostsBlacklisted = true;
        // Enabled only when every host shares the first host's blacklisted state, so a mix such as
        // [blacklisted, not] disables it; the label is Activate when the first host is
        // blacklisted.
        boolean containsActiveSlaves = ((HostInfo)selection.get(0)).isBlacklisted(); 
        for (int i = 1; i < selection.size(); i++) {
            if (containsActiveSlaves != ((HostInfo)selection.get(i)).isBlacklisted()) {
                allSelectedHostsBlacklisted = false;
                break;
            }
        }

        MenuItem item;
        item = new MenuItem(menu, SWT.NONE);
        item.setEnabled(allSelectedHostsBlacklisted);
        item.setText(containsActiveSlaves ? "Activate" : "Blacklist");
        item.setImage(containsActiveSlaves ? 
                Images.getImage("peer_unlock.png") :
                    Images.getImage("peer_lock.png"));
        item.addSelectionListener(new BlacklistAction(this, menu.getShell(), selection, containsActiveSlaves));
    }

    /**
     * Update is enabled only when every host is busy and none has the local address from
     * NetworkUtils; the first host that fails either check stops the scan.
     */
    private static void addUpdateItem(Menu menu, List selection) {
        boolean allSelectedHostsBusy = true;
        for (int i = 0; i < selection.size(); i++) {

            if (!((HostInfo)selection.get(i)).isBusy()) {
                allSelectedHostsBusy = false;
                break;
            }

            if (((HostInfo)selection.get(i)).getAddress().equals(NetworkUtils.getLocalAddress())) {
                allSelectedHostsBusy = false;
                break;
            }

        }
        MenuItem item = new MenuItem(menu, SWT.NONE);
        item.setEnabled(allSelectedHostsBusy);
        item.setText("Update");
        item.setImage(Images.getImage("peer_update.png"));
        item.addSelectionListener(new UpdateAction(menu.getShell(), selection));

    }

    private void addAdministerItem(Menu menu, List selection) {
        boolean adminPagesExist = true;
        for (int i = 0; i < selection.size(); i++) {
            // An admin port of 0 counts as having no admin page.
            if (!((HostInfo)selection.get(i)).isOnline() || ((HostInfo)selection.get(i)).getAdminPort() == 0) {
                adminPagesExist = false;
                break;
            }
        }

        MenuItem item;
        item = new MenuItem(menu, SWT.NONE);
        item.setEnabled(adminPagesExist);
        item.setText("Administer");
        item.setImage(Images.getImage("wrench.png"));
        item.addSelectionListener(new OpenUrlsAction(this, selection));
    }

}
