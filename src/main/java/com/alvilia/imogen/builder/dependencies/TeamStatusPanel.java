/*
 * Status panel for a build team. It lays out a three-column grid of info rows: team, status, local
 * mode when it is on, multicast and one row per coordinator. Below these come a table of the
 * team's tool sets and a message text box. Observers registered on the team, its message list and
 * the host registry keep these widgets current, and both observers are passed to a dispose
 * listener. The status observer runs once at the end so the status row is filled without waiting
 * for a change.
 */
package com.alvilia.imogen.builder.dependencies;

import com.alvilia.imogen.GlobalOptions;
import com.alvilia.imogen.builder.Builder;
import com.alvilia.imogen.builder.slaves.HostRegistry;
import com.alvilia.imogen.builder.slaves.WorkerFinder;
import com.alvilia.imogen.ui.TabbedPanel;
import com.alvilia.collect.RunnableObserver;
import com.alvilia.collect.SortedArrayMap;

import java.util.Iterator;
import java.util.Map;
import java.util.Observable;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public final class TeamStatusPanel extends Composite {
  WorkerFinder team;
  /**
   * Coordinator labels keyed by coordinator name, filled in the order the team lists its
   * coordinators.
   */
  Map coordinatorLabels = new SortedArrayMap();

  public TeamStatusPanel(Composite parent, BuildProgressWindow view, Builder owner) {
    super(parent, 0);

    this.team = owner.getDistributor();

    GridLayout layout = new GridLayout();
    layout.numColumns = 3;
    setLayout(layout);

    String teamName = this.team.getTeam();
    final Label teamLabel = TabbedPanel.createInfoRow(this, "Team");
    // A team with no name shows an empty label.
    teamLabel.setText(teamName == null ? "" : teamName);
    final Label statusLabel = TabbedPanel.createInfoRow(this, "Status");

    boolean local = GlobalOptions.getInstance().isLocal();
    Label localLabel = null;
    // The Local row is added only in local mode, so the number of rows varies.
    if (local) {
      localLabel = TabbedPanel.createInfoRow(this, "Local");
      localLabel.setText("Yes");
    }

    Label multicastLabel = TabbedPanel.createInfoRow(this, "Multicast UDP");

    boolean enabled = this.team.getSettings().isMulticastEnabled();
    // With multicast on, the row shows the address and TTL, for example "<address> (TTL: 4)";
    // otherwise it shows "Disabled".
    multicastLabel.setText(enabled ? GlobalOptions.getInstance().getBroadcastAddress() + " (TTL: " + GlobalOptions.getInstance().getMulticastTTL() + ")" : "Disabled");

    Iterator i = this.team.getCoordinators().iterator();
    while (i.hasNext()) {
      String name = (String)i.next();
      Label coordLabel = TabbedPanel.createInfoRow(this, "Coordinator " + name);
      this.coordinatorLabels.put(name, coordLabel);
    }

    JobTable table = new JobTable(this, this, this.team.getToolSets());

    TabbedPanel.setSpan(table.getControl(), 3, 1040);

    final Text output = new Text(this, 2826);
    output.setBackground(view.whiteColor);
    output.setForeground(view.blackColor);
    output.setFont(view.getFont());

    final TextUpdater updateText = new TextUpdater(this, output);
    this.team.getMessages().addObserver(updateText);

    TabbedPanel.setSpan(output, 3, 1040);

    final RunnableObserver o = new StatusLabelUpdater(this, statusLabel);
    HostRegistry.getInstance().addObserver(o);
    this.team.addObserver(o);
    this.team.getMessages().addObserver(updateText);

    // When the panel is disposed, ObserverCleanup receives the status observer and the text
    // updater.
    addDisposeListener(new ObserverCleanup(this, o, updateText));

    // Runs the status observer once with null arguments so the status label is set immediately.
    o.update((Observable) null, (Object) null);
  }
}
