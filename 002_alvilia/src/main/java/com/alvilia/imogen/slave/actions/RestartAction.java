/*
 * Menu action that connects to each selected host over JMX and invokes restart on the MBean Imogen
 * Slave:id=slave, passing step text to monitor.a. A JMX error is shown through q.b with its
 * message appended, and the finally block disconnects the client.
 */
package com.alvilia.imogen.slave.actions;

import com.alvilia.imogen.slave.HostInfo;
import com.alvilia.imogen.slave.management.JmxClient;

import java.io.IOException;
import java.util.List;

import javax.management.JMException;
import javax.management.ObjectName;

import org.a.a.c.q;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;

final class RestartAction extends SlaveAction {

	private final Menu menu;

	RestartAction(PeerMenuBuilder owner, Shell shell, List peers, Menu menu) {
		super(shell, peers);
		this.menu = menu;
	}

	public final void widgetSelected(SelectionEvent e) {
		runWithProgress("Restarting Slaves");
	}

	@Override
	final void applyToSlave(org.a.c.b.e monitor, HostInfo p) {
		JmxClient client = null;
		try {
			monitor.a("Connecting to " + p.getName());
			client = new JmxClient(p.getAddress());
			final ObjectName sleeper = new ObjectName("Imogen Slave:id=slave");

			monitor.a("Restarting " + p.getName());
			client.invoke(sleeper, "restart", null, null);
			client.disconnect();
		} catch (IOException ce) {
			// connection failures are ignored
		} catch (JMException me) {
			// Runs on the menu's display thread through syncExec; the text is the fixed prefix
			// followed directly by the exception message, with no space between them.
			menu.getDisplay().syncExec(() -> q.b(menu.getShell(), me.getClass().getSimpleName(), "Remote Managment failure:" + me.getMessage()));
		} finally {
			if (client != null) client.disconnect();
		}
	}
}
