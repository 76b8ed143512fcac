/*
 * Progress-dialog job for the kick-and-blacklist action. Each item is treated as a worker: its
 * host is added to the shared connection registry and all of its builds are disposed. The registry
 * is saved in the completion hook, not once per item.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.builder.remote.BuildInfo;
import com.alvilia.imogen.builder.remote.WorkerInfo;
import com.alvilia.imogen.slave.ConnectionRegistry;
import com.alvilia.imogen.ui.ProgressDialogRunner;

import java.util.List;

import org.eclipse.swt.widgets.Shell;

final class KickTask extends ProgressDialogRunner {
	KickTask(KickBlacklistAction kickBlacklistAction, Shell shell) {
		super(shell);
	}

	@Override
	public final void onComplete() {
		ConnectionRegistry.getInstance().saveConnections();
	}

	@Override
	public final void processItem(Object item) {
		WorkerInfo worker = (WorkerInfo) item;
		ConnectionRegistry.getInstance().addConnection(worker.getHost());
		for (BuildInfo build : (List<BuildInfo>)worker.getTasks())
			build.dispose();
	}
}
