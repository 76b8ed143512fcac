package com.alvilia.imogen.builder.browser;

import com.alvilia.imogen.Browsable;
import com.alvilia.imogen.Metrics;
import com.alvilia.imogen.Resource;
import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.collect.PathUtils;

import java.util.Collection;

/**
 * Wraps a Resource for the folder tree. Every call except toString is passed to the resource.
 * Being Metrics, it gets an icon chosen by the extension of its label.
 */
public final class FileEntry implements Metrics, Browsable {
	private Resource file;

	public FileEntry(Resource ours) {
		this.file = ours;
	}

	public final void browse(BuildManager context, Collection list) {
		this.file.browse(context, list);
	}

	/**
	 * Only the base name is shown, so the tree shows short names and the filter matches against
	 * them.
	 */
	public final String toString() {
		return PathUtils.baseName(this.file.getLabel());
	}

	public final Long getLimit() {
		return this.file.getLimit();
	}

	public final Long getCount() {
		return this.file.getCount();
	}

	public final boolean isEnabled() {
		return this.file.isEnabled();
	}

	public final String describe() {
		return this.file.describe();
	}

	public final String getLabel() {
		return this.file.getLabel();
	}
}
