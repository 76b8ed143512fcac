/*
 * Presents a BuildFile as a tree node: browsing delegates to the file, toString shows the base
 * name, getLabel the full name and describe the full path passed through
 * FileUtil.directoryWithSlash.
 */
package com.alvilia.imogen.builder.browser;

import com.alvilia.imogen.Browsable;
import com.alvilia.imogen.Metrics;
import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.collect.PathUtils;
import com.alvilia.util.FileUtil;

import java.util.Collection;

public final class FileEntry implements Metrics, Browsable {
	private BuildFile file;

	public FileEntry(BuildFile file) {
		this.file = file;
	}

	public final void browse(BuildManager context, Collection list) {
		this.file.browse(context, list);
	}

	public final String toString() {
		return PathUtils.baseName(this.file.getName());
	}

	public final Long getLimit() {
		return this.file.getOffset();
	}

	public final Long getCount() {
		return this.file.getLimit();
	}

	public final boolean isEnabled() {
		return this.file.isEnabled();
	}

	public final String describe() {
		return FileUtil.directoryWithSlash(this.file.getFullPath());
	}

	/**
	 * ObjectTreeViewer takes the extension of this label to pick the entry's icon, so it has to
	 * keep the file extension.
	 */
	public final String getLabel() {
		return this.file.getName();
	}
}
