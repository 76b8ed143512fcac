/*
 * Fills a context menu for one or more selected slaves with Restart, Pause or Continue, Activate
 * or Blacklist, Update and Administer items, in that order. Each item is enabled only when the
 * whole selection passes a check on its SlaveInfo state, and each gets an action listener that
 * receives the same selection list. For Pause and Blacklist, the label and icon come from the
 * first selected slave. Every builder reads selected.get(0) or loops over the list, so the
 * selection must be non-empty and contain only SlaveInfo objects.
 */
package com.alvilia.imogen.slave.actions;

import com.alvilia.imogen.discovery.Network;
import com.alvilia.imogen.slave.ConnectionRegistry;
import com.alvilia.imogen.slave.SlaveInfo;
import com.alvilia.imogen.ui.Images;
import com.alvilia.imogen.ui.menu.MenuPopulator;

import java.util.List;

import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public final class SlaveMenuBuilder
  implements MenuPopulator
{
  /**
   * Registry passed in at construction and handed, through this builder, to the Restart, Pause,
   * Blacklist and Administer actions.
   */
  final ConnectionRegistry host;

  public SlaveMenuBuilder(ConnectionRegistry hostlist)
  {
    this.host = hostlist;
  }

  /**
   * Restart is enabled only if every selected slave has a version. For example, with three slaves
   * where the second has none, the loop stops at index 1 and the item is disabled. An empty list
   * throws at get(0), before any item is added.
   */
  public final void populate(Menu menu, List selected)
  {
    boolean isEnabled = ((SlaveInfo)selected.get(0)).hasVersion();
    for (int i = 1; i < selected.size(); i++) {
      if (!((SlaveInfo)selected.get(i)).hasVersion())
      {
        isEnabled = false;
        break;
      }
    }
    MenuItem restartItem = new MenuItem(menu, 0);
    restartItem.setEnabled(isEnabled);
    restartItem.setText("Restart");
    restartItem.setImage(Images.loadImage("arrow_rotate_clockwise.png"));
    restartItem.addSelectionListener(new RestartAction(this, menu.getShell(), selected, menu));

    addPauseItem(menu, selected);
    addActivateItem(menu, selected);
    addUpdateItem(menu, selected);
    addAdministerItem(menu, selected);
  }

  private void addPauseItem(Menu menu, List selected) {
    // Enablement starts from whether the first slave is busy, so an idle first slave disables the
    // item whatever the others are.
    boolean isEnabled = ((SlaveInfo)selected.get(0)).isBusy();
    boolean pause = ((SlaveInfo)selected.get(0)).isPaused();
    for (int i = 1; i < selected.size(); i++) {
      // A later slave disables the item only if it is busy and its paused state differs from the
      // first. For example, first busy and paused, second idle and running: the item stays enabled
      // and reads Continue. If the second is busy and running instead, the item is disabled.
      if ((pause != ((SlaveInfo)selected.get(i)).isPaused()) && (((SlaveInfo)selected.get(i)).isBusy()))
      {
        isEnabled = false;
        break;
      }
    }
    MenuItem pauseItem = new MenuItem(menu, 0);
    pauseItem.setEnabled(isEnabled);
    pauseItem.setText(pause ? "Continue" : "Pause");
    pauseItem.setImage(pause ? Images.loadImage("control_play_blue.png") : Images.loadImage("control_pause_blue.png"));
    pauseItem.addSelectionListener(new PauseAction(this, menu.getShell(), selected, pause, menu));
  }

  private void addActivateItem(Menu menu, List selected) {
    // Enabled only when all selected slaves share the first one's blacklist state, so the single
    // label (Activate or Blacklist) applies to all of them.
    boolean isEnabled = true;
    boolean blacklist = ((SlaveInfo)selected.get(0)).isBlacklisted();
    for (int i = 1; i < selected.size(); i++) {
      if (blacklist != ((SlaveInfo)selected.get(i)).isBlacklisted())
      {
        isEnabled = false;
        break;
      }
    }
    MenuItem activateItem = new MenuItem(menu, 0);
    activateItem.setEnabled(isEnabled);
    activateItem.setText(blacklist ? "Activate" : "Blacklist");
    activateItem.setImage(blacklist ? Images.loadImage("peer_unlock.png") : Images.loadImage("peer_lock.png"));
    activateItem.addSelectionListener(new BlacklistAction(this, menu.getShell(), selected, blacklist));
  }

  private static void addUpdateItem(Menu menu, List selected) {
    boolean isEnabled = true;
    // Every selected slave must be suspended. The first one that is not suspended, or that is the
    // local machine, disables Update and ends the loop.
    for (int i = 0; i < selected.size(); i++) {
      if (!((SlaveInfo)selected.get(i)).isSuspended())
      {
        isEnabled = false;
        break;
      }
      // the local machine cannot be updated from here
      if (((SlaveInfo)selected.get(i)).getMachine().getAddress().equals(Network.getLocalAddress()))
      {
        isEnabled = false;
        break;
      }
    }
    MenuItem updateItem = new MenuItem(menu, 0);
    updateItem.setEnabled(isEnabled);
    updateItem.setText("Update");
    updateItem.setImage(Images.loadImage("peer_update.png"));
    updateItem.addSelectionListener(new UpdateAction(menu.getShell(), selected));
  }

  private void addAdministerItem(Menu menu, List selected) {
    boolean isEnabled = true;
    for (int i = 0; i < selected.size(); i++) {
      // Administer needs every slave to report a version and a non-zero admin port. One slave with
      // port 0 disables the item for the whole selection.
      if ((!((SlaveInfo)selected.get(i)).hasVersion()) || (((SlaveInfo)selected.get(i)).getAdminPort() == 0))
      {
        isEnabled = false;
        break;
      }
    }
    MenuItem administerItem = new MenuItem(menu, 0);
    administerItem.setEnabled(isEnabled);
    administerItem.setText("Administer");
    administerItem.setImage(Images.loadImage("wrench.png"));
    administerItem.addSelectionListener(new OpenSlaveUrlAction(this, selected));
  }
}
