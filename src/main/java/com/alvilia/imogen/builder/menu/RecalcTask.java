package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.Options2;
import com.alvilia.imogen.ui.ProgressDialogRunner;
import com.alvilia.util.XmlLineList;

import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;

final class RecalcTask extends ProgressDialogRunner {
	private RecalcChecksumAction owner;
	private final XmlLineList log;
	private final Menu menu;

	RecalcTask(RecalcChecksumAction action, Shell shell, XmlLineList log, Menu menu) {
		super(shell);
		owner = action;
		this.log = log;
		this.menu = menu;
	}

	@Override
	public final void onComplete() {
		// Checksums are saved once, after all items have been processed.
		owner.owner.builder.getContext().checksums.save();
		org.eclipse.jface.dialogs.MessageDialog.openInformation(menu.getShell(), "Checksum Recalculated", log.join("\n"));
	}

	@Override
	public final void processItem(Object item) {
		Options2 options = (Options2) item;
		// The limit is read before and after recalculation so the change can be logged in hex,
		// e.g. 4096 as "#1000".
		long oldChecksum = options.getLimit();
		// The stored checksum is dropped and the file forgets its own, so getLimit reads the file
		// again and stores the new value.
		owner.owner.builder.getContext().checksums.remove(options.getOffset());
		if (options instanceof BuildFile)
			((BuildFile) options).invalidate();
		long newChecksum = options.getLimit();
		log.add(new StringBuilder("The checksum for ").append(options).append(" was recalculated:").toString());
		log.add(new StringBuilder("Old: #").append(Long.toHexString(oldChecksum)).toString());
		log.add(new StringBuilder("New: #").append(Long.toHexString(newChecksum)).toString());
	}

}
