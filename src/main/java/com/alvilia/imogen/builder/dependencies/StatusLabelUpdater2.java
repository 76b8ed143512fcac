/*
 * Keeps six labels of a BuildProgressWindow in step with a ServerConnection and
 * BuildStats.instance: the server address, whether it is connected, and the success, failure,
 * skipped and error counts. update() can be called on whatever thread notifies the Observable, so
 * it only queues this object on the window's Display with asyncExec. run() then reads the current
 * values and sets all the labels on the UI thread.
 */
package com.alvilia.imogen.builder.dependencies;

import java.util.Observable;

import org.eclipse.swt.widgets.Label;

import com.alvilia.imogen.builder.BuildStats;
import com.alvilia.imogen.builder.ServerConnection;
import com.alvilia.collect.RunnableObserver;

final class StatusLabelUpdater2 implements RunnableObserver {
	private BuildProgressWindow owner;
	private final Label nameLabel;
	private final ServerConnection source;
	private final Label connectionLabel;
	private final Label label2, label3, label4, label5;
	
	StatusLabelUpdater2(final BuildProgressWindow owner, final Label nameLabel, final ServerConnection source,
			final Label connectionLabel, final Label l2, final Label l3, final Label l4, final Label l5) {
		this.owner = owner;
		this.nameLabel = nameLabel;
		this.source = source;
		this.connectionLabel = connectionLabel;
		this.label2 = l2;
		this.label3 = l3;
		this.label4 = l4;
		this.label5 = l5;
	}
	
	public void update(final Observable observable, final Object param) {
		// Both arguments are ignored, so every notification queues one full refresh of all six
		// labels.
		owner.display.asyncExec(this);
	}
	
	public void run() {
		nameLabel.setText(source.getAddress().toString());						
		connectionLabel.setText(source.isConnected() ? "Connected" : "Disconnected");
		label2.setText(BuildStats.instance.getSuccessCount() + "");
		label3.setText(BuildStats.instance.getFailureCount() + "");
		label4.setText(BuildStats.instance.getSkippedCount() + "");
		label5.setText(BuildStats.instance.getErrorCount() + "");					
	}
}
