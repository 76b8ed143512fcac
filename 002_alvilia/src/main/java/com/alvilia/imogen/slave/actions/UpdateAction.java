/*
 * Pushes Slave.jar from the application directory to each selected host. widgetSelected first
 * checks the jar's version against ImogenProperties.VERSION and starts the progress run only if
 * they match. applyToSlave opens a socket to port 8113, streams the archive through
 * NetworkUpdate.send, then sets the host's status to updating and resets its latency.
 */
package com.alvilia.imogen.slave.actions;

import com.alvilia.imogen.ImogenProperties;
import com.alvilia.imogen.slave.HostInfo;
import com.alvilia.imogen.slave.net.NetworkUpdate;
import com.alvilia.imogen.utils.Platform;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.List;

import org.a.a.c.q;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

public final class UpdateAction extends SlaveAction {
	/** The jar to send */
	private File archive;

	UpdateAction(Shell shell, List peers) {
		super(shell, peers);
	}

	public final void widgetSelected(SelectionEvent e) {
		// archive is set here, before the run, so applyToSlave depends on widgetSelected having
		// run first.
		archive = new File(Platform.getPlatform().getDirectories().getAppDir(), "Slave.jar");
		//barf & whinge if invalid
		try {
			String v = ImogenProperties.readVersion(archive);
			// A mismatch is thrown as an IOException so it ends in the same error dialog as an
			// unreadable archive, and no host is contacted.
			if (!v.equals(ImogenProperties.VERSION)) {
				throw new IOException("The archive " + archive.getAbsolutePath()
						+ " is not the correct version: Was expecting " + ImogenProperties.VERSION + ", was " + v);
			}
			runWithProgress("Updating Slaves");
		} catch (IOException ioe) {
			q.b(getShell(), "Error Validating Archive", ioe.getMessage());
		}
	}

	@Override
	final void applyToSlave(org.a.c.b.e monitor, HostInfo p) {
		final InetSocketAddress socketAddress = new InetSocketAddress(p.getAddress(), 8113);
		SocketChannel sc = null;
		try {
			monitor.a("Connecting to " + p.getName());
			sc = SocketChannel.open(socketAddress);

			monitor.a("Sending update to " + p.getName());
			NetworkUpdate.send(sc, archive);
			
			sc.socket().close();
			p.setStatus("Updating...");
			p.resetLatency(0);
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			if (sc != null) {
				try {
					sc.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
		}
	}
}
