/*
 * Opens the file named by each selected entry with the platform's opener when the menu item fires,
 * making one call per entry.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.NamedEntry;
import com.alvilia.util.FileUtil;
import com.alvilia.imogen.utils.Platform;

import java.io.File;
import java.util.List;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

final class OpenFileListener implements Listener {
	private OpenFileMenu owner;
	private final List items;

	OpenFileListener(OpenFileMenu owner, List items) {
		this.owner = owner;
		this.items = items;
	}

	public final void handleEvent(Event event) {
		for (NamedEntry entry : (List<NamedEntry>) items) {
			// For example, a name of docs/a.txt with the workspace directory /ws becomes
			// /ws/docs/a.txt, joined with the platform separator; absolute names are passed on
			// unchanged.
			String filePath = entry.getName();
			// relative paths are resolved against the workspace directory
			Platform.openFile(new File(FileUtil.isRelative(filePath) ? new StringBuilder(String.valueOf(owner.app.getDirPath())).append(File.separator).append(filePath).toString() : filePath));
		}
	}

}
