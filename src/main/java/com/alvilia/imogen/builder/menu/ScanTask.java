/*
 * Output window that runs a reference scan for one holder: its scanner reads the owner file's
 * references using the builder's context, then resolves them against the holder's configuration
 * entry, and both steps write progress lines into this window.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.ReferenceHolder;
import com.alvilia.imogen.builder.panel.OutputWindow;
import com.alvilia.imogen.scanners.ReferenceScanner;
import com.alvilia.util.XmlLineList;

import org.eclipse.swt.widgets.Display;

final class ScanTask extends OutputWindow {
	private ScanAction owner;
	private final ReferenceHolder reference;

	ScanTask(ScanAction action, Display display, String title, ReferenceHolder reference) {
		super(display, title);
		owner = action;
		this.reference = reference;
	}

	public final void run2() {
		ReferenceScanner scanner = reference.getScanner();
		BuildFile buildFile = reference.getOwner();
		// The resolve step needs the list returned by the read step, so the order is fixed. Any
		// exception ends the scan and is printed to standard error, not to the window.
		try {
			LogWriter writer = new LogWriter(this);
			XmlLineList include = scanner.readReferences(owner.owner.builder.getContext(), buildFile, writer);
			scanner.resolveReferences(reference.getConfigurationEntry(), buildFile, include, writer);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
