/*
 * Menu action that connects to each selected host over JMX and invokes togglePause on the MBean
 * Imogen Slave:id=slave. The same toggle serves both directions; the unpausing flag changes only
 * the run title and the per-host text passed to monitor.a. An IO or JMX error produces one dialog
 * for that host, and the caught exception lets the run go on to the next host.
 */
package com.alvilia.imogen.slave.actions;

import com.alvilia.imogen.slave.HostInfo;
import com.alvilia.imogen.slave.management.JmxClient;

import java.io.IOException;
import java.util.List;

import javax.management.JMException;
import javax.management.ObjectName;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;

final class PauseAction extends SlaveAction {

	private final boolean unpausing;
	private final Menu menu;

	PauseAction(PeerMenuBuilder owner, Shell shell, List peers, boolean unpausing, Menu menu) {
		super(shell, peers);
		this.unpausing = unpausing;
		this.menu = menu;
	}

	public final void widgetSelected(SelectionEvent e) {
		if (unpausing) {
			runWithProgress("Unpausing Slaves");
		} else {
			runWithProgress("Pausing Slaves");
		}
	}

	@Override
	final void applyToSlave(org.a.c.b.e monitor, HostInfo p) {
		JmxClient client = null;
		try {
			monitor.a("Connecting to " + p.getName());
			client = new JmxClient(p.getAddress());

			final ObjectName sleeper = new ObjectName("Imogen Slave:id=slave");
			if (unpausing) {
				monitor.a("Unpausing " + p.getName());
			} else {
				monitor.a("Pausing " + p.getName());
			}
			//now, fire it
			client.invoke(sleeper, "togglePause", null, null);
			client.disconnect();
		} catch (IOException ce) {
			org.a.c.b.d error = new org.a.c.b.d(4, getClass().getSimpleName(), 0, ce.getMessage(), ce);
			// syncExec runs the dialog call on the menu's display thread and waits for it, so the
			// failure can be shown even when this method runs on another thread.
			menu.getDisplay().syncExec(() -> org.a.a.c.e.a(menu.getShell(), ce.getClass().getSimpleName(), "Transmission failure", error));
		} catch (JMException me) {
			org.a.c.b.d error = new org.a.c.b.d(4, getClass().getSimpleName(), 0, me.getMessage(), me);
			menu.getDisplay().syncExec(() -> org.a.a.c.e.a(menu.getShell(), me.getClass().getSimpleName(), "Remote Managment failure", error));
		} finally {
			if (client != null) client.disconnect();
		}
	}
}
