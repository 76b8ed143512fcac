package com.alvilia.imogen.slave.actions;

import com.alvilia.imogen.slave.SlaveInfo;
import com.alvilia.imogen.utils.Platform;

import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class OpenSlaveUrlAction extends SelectionAdapter {
	private final List slaves;

	OpenSlaveUrlAction(final SlaveMenuBuilder owner, final List slaves) {
		this.slaves = slaves;
	}

	public final void widgetSelected(final SelectionEvent e) {
		for (Iterator i = slaves.iterator(); i.hasNext();) {
			SlaveInfo slave = (SlaveInfo) i.next();
			Platform.openUrl("http://" + slave.getMachine().getFullName() + ":" + slave.getAdminPort());
		}

	}
}
