/*
 * Handles the Open Folder click by asking the platform to open the base name of each selected
 * Locatable, in selection order. Relative names are resolved against the directory of the owning
 * menu's workspace.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.Locatable;
import com.alvilia.imogen.utils.Platform;
import com.alvilia.util.FileUtil;

import java.io.File;
import java.util.List;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

final class OpenFolderListener implements Listener {
	private OpenFolderMenu owner;
	private final List items;

	OpenFolderListener(OpenFolderMenu owner, List items) {
		this.owner = owner;
		this.items = items;
	}

	public final void handleEvent(Event event) {
		// An empty selection opens nothing, and any item that is not a Locatable throws a
		// ClassCastException when the loop reaches it.
		for (Locatable locatable : (List<Locatable>) items) {
			String location = locatable.getBaseName();
			// Relative locations are joined to the workspace directory with the platform
			// separator; absolute ones are opened unchanged.
			Platform.openFile(new File(FileUtil.isRelative(location) ? new StringBuilder(String.valueOf(owner.app.getDirPath())).append(File.separator).append(location).toString() : location));
		}
	}

}
