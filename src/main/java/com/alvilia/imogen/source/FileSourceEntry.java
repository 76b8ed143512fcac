/*
 * Declares the two operations every file source provides: adding matching relative paths to a
 * result list, and locating one file by name.
 */
package com.alvilia.imogen.source;

import com.alvilia.util.XmlLineList;
import com.alvilia.imogen.Workspace;

import java.io.FilenameFilter;

public abstract class FileSourceEntry {

	public FileSourceEntry() {
		super();
	}

	public abstract void collectFiles(XmlLineList results, Workspace workspace, String parentPath, String subPath,
									  FilenameFilter filter);

	public abstract String findFile(Workspace workspace, String parentPath, String uri);
}
