package com.alvilia.imogen.slave.actions;

import com.alvilia.imogen.BuildInfo;
import com.alvilia.imogen.slave.SlaveInfo;
import com.alvilia.imogen.slave.net.NetworkUpdate;
import com.alvilia.imogen.utils.Platform;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

public final class UpdateAction extends SlaveAction {

	private File jarFile;

	UpdateAction(final Shell shell, final List slaves) {
		super(shell, slaves);
	}

	public final void widgetSelected(final SelectionEvent e) {
		// Set here and read by perform, so perform relies on this having run first.
		jarFile = new File(Platform.getPlatform().getInstallDir(), "Slave.jar");

		// Perform check for the correct archive
		try {
			// The installed Slave.jar must carry this build's version; otherwise nothing is sent
			// to any slave.
			String version = BuildInfo.readVersion(jarFile);
			if (!version.equals(BuildInfo.VERSION)) {
				throw new IOException("The archive " + jarFile.getAbsolutePath()
						+ " is not the correct version: Was expecting " + BuildInfo.VERSION + ", was " + version);
			}
		} catch (IOException exc) {
			MessageDialog.openError(getShell(), "Error Validating Archive", exc.getMessage());
			return;
		}

		runWithProgress("Updating Slaves");
	}

	@Override
	final void perform(final org.eclipse.core.runtime.IProgressMonitor monitor, final SlaveInfo slave) {
		SocketChannel channel = null;

		try {
			monitor.setTaskName("Connecting to " + slave.getName());
			// Fixed port 8113 on the slave's address.
			channel = SocketChannel.open(new InetSocketAddress(slave.getMachine().getAddress(),
					8113));
			monitor.setTaskName("Sending update to " + slave.getName());
			NetworkUpdate.sendUpdate(channel, jarFile);
			channel.socket().close();

			// Status and latency are reset only after the jar was sent. On failure the error is
			// printed and the next slave proceeds.
			slave.setStatus("Updating...");
			slave.resetLatency(0);
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			if (channel != null) {
				try {
					channel.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
		}
	}

}
