/*
 * Three-column SWT panel showing a Recruiter's state, where the Recruiter comes from the
 * BuildRunner. It holds rows for team and status, an optional local row and the multicast setting.
 * Below these come an excuses check box, one labelled field per coordinator, a tools table and a
 * message text area. One StatusLabelUpdater observes both the recruiter's host registry and the
 * recruiter itself, while an OutputTextUpdater observes its messages. Both observers are passed to
 * a dispose listener. The status label is filled once at the end by a direct update call.
 */
package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.GlobalOptions;
import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.builder.remote.Recruiter;
import com.alvilia.imogen.ui.AbstractPageView;
import com.alvilia.util.ModelObserver;
import com.alvilia.util.SortedArrayMap;

import java.util.Iterator;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public final class CoordinatorPanel extends Composite
{
    Recruiter coordinatorSource;
    Map coordinatorLabels;

	public CoordinatorPanel(Composite parent, BuildProgressWindow progressView, BuildRunner distributor)
	{
		super(parent, SWT.NONE);
        // Sorted map from coordinator name to that coordinator's label.
        this.coordinatorLabels = new SortedArrayMap();

        coordinatorSource = distributor.getDistributor();

		GridLayout layout = new GridLayout();
		// The tools table and the text area below each span all three columns.
		layout.numColumns = 3;
		setLayout(layout);

        String team = coordinatorSource.getTeam();
		Label teamLabel = AbstractPageView.createLabeledText(this, "Team");
		// A null team shows as an empty string.
		teamLabel.setText((team != null) ? team : "");

        Label statusLabel = AbstractPageView.createLabeledText(this, "Status");

        // The Local row appears only when the global options mark the build as local.
        if (GlobalOptions.getInstance().isLocal())
        {
            AbstractPageView.createLabeledText(this, "Local").setText("Yes");
        }

        Label multicastLabel = AbstractPageView.createLabeledText(this, "Multicast UDP");        
        // With P2P on, the text is the broadcast address plus TTL, so an address A with TTL 4
        // gives "A (TTL: 4)"; with P2P off it is "Disabled".
        multicastLabel.setText(coordinatorSource.getSettings().isUseP2P() ? 
            GlobalOptions.getInstance().getBroadcastAddress() + " (TTL: " + GlobalOptions.getInstance().getMulticastTTL() + ")" : "Disabled");

        // The check box starts from the settings flag, and its listener is given the button so it
        // can read later changes.
        Button excuseButton = AbstractPageView.createLabeledButton(this, "Excuses", coordinatorSource.getSettings().getFlag());
        excuseButton.addSelectionListener(new CheckboxSelectionListener(this, excuseButton));

        // Adds one labelled field per coordinator name. A repeated name replaces the earlier map
        // entry, but both labels stay on the panel.
        for (Iterator iter = coordinatorSource.getCoordinators().iterator(); iter.hasNext();)
        {
            String name = (String)iter.next();
            String label = "Coordinator " + name;
            coordinatorLabels.put(name, AbstractPageView.createLabeledText(this, label));
        }
        
		ColumnPanel environmentTable = new ColumnPanel(this, this, coordinatorSource.getTools());
        AbstractPageView.setHorizontalSpan(environmentTable.getControl(), 3, 1040);

		Text outputText = new Text(this, 2826);
		outputText.setBackground(progressView.whiteColor);
        outputText.setForeground(progressView.blackColor);
        outputText.setFont(progressView.getFont());
		OutputTextUpdater outputUpdater = new OutputTextUpdater(this, outputText);
        
		AbstractPageView.setHorizontalSpan(outputText, 3, 1040);

        // The same observer watches the host registry and the recruiter, so a change from either
        // one updates the status label.
        ModelObserver loadObserver = new StatusLabelUpdater(this, statusLabel);
        coordinatorSource.getHostRegistry().addObserver(loadObserver);
        coordinatorSource.addObserver(loadObserver);
        coordinatorSource.getMessages().addObserver(outputUpdater);

        // Both observers are handed to the dispose listener, which runs when the panel is
        // disposed.
        this.addDisposeListener(new ObserverCleanupListener(this, loadObserver, outputUpdater));

        // Calling update once with nulls fills the status label before any change has been
        // observed.
        loadObserver.update(null, null);
	}
}
