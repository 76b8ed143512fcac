package com.alvilia.imogen.slave.actions;

import com.alvilia.imogen.slave.HostInfo;
import com.alvilia.imogen.utils.Platform;

import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Opens the admin web page of each selected host, one page per host.
 */
final class OpenUrlsAction extends SelectionAdapter {
	private final List hosts;
	
	OpenUrlsAction(PeerMenuBuilder owner, List hosts) {
		this.hosts = hosts;
	}

	public final void widgetSelected(SelectionEvent e) {
		for (Iterator iterator = hosts.iterator(); iterator.hasNext();) {
			HostInfo h = (HostInfo) iterator.next();
			Platform.openUrl("http://" + h.getAddress().getHostName() + ":" + h.getAdminPort());
		}
	}
}
