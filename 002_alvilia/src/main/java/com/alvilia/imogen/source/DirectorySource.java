/*
 * Lists or finds files in one workspace directory, optionally descending into its subdirectories
 * and narrowing names with a wildcard pattern. collectFiles builds the directory name and the
 * combined filter, then collectFilesIn walks directory nodes depth first; findFile walks the same
 * tree through findFileIn and stops at the first match.
 */
package com.alvilia.imogen.source;

import com.alvilia.util.XmlLineList;
import com.alvilia.imogen.DirectoryNode;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.imogen.error.XmlProcessor;
import com.alvilia.imogen.utils.AndFilter;
import com.alvilia.imogen.utils.WildcardFilter;

import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.Iterator;

public final class DirectorySource extends FileSourceEntry implements Serializable {

	private String  path;
	private boolean recurse;
	private String  filter;

	public DirectorySource(final XmlProcessor processor, final XmlElement root)
		throws LocatedException {

		this.path = processor.evaluate(root.getText().trim());
		this.recurse = root.getBooleanAttribute("recurse", false);
		// A missing filter attribute gives an empty pattern, which collectFiles treats as no extra
		// filtering.
		this.filter = processor.evaluate(root.getAttribute("filter", ""));
	}

	public DirectorySource(final String path, final boolean recurse, final String filter) {
		this.path = path;
		this.recurse = recurse;
		this.filter = filter;
	}

	@Override
	public final void collectFiles(
		final XmlLineList results, final Workspace workspace, final String parentPath,
		final String subPath, FilenameFilter filter) {

		String dirName = parentPath + path + "/";
		String relPath;
		// With no subPath the relative part is ".", so a file a.c under path src is first formed
		// as src/./a.c before normalization.
		if (subPath != null) {
			relPath = subPath;
			dirName += subPath;
		} else {
			relPath = ".";
		}

		// The pattern is joined to the caller's filter through AndFilter, so a name must pass
		// both.
		if (this.filter.length() > 0) {
			filter = new AndFilter(filter, new WildcardFilter(this.filter));
		}
		
		this.collectFilesIn(results, workspace, relPath, filter, dirName);
	}

	private void collectFilesIn(
		final XmlLineList results, final Workspace workspace, final String parentPath,
		final FilenameFilter filter, final String dirName) {

		final DirectoryNode directory = workspace.getDirectory(dirName);
		// Only the bare file name is given to the filter, not its relative path.
		for (Iterator i = directory.listFiles2(workspace).iterator(); i.hasNext();) {
			String filename = (String) i.next();
			if (filter.accept(null, filename)) {
				String path = parentPath + "/" + filename;
				// Results are prefixed with this source's own path rather than the full directory
				// name, so they stay relative to the parent path.
				path = this.path + "/" + path;
				path = com.alvilia.collect.PathUtils.normalizePath(path);
				results.add(path);
			}
		}

		// Subdirectories are visited after this directory's files, and each extends both the
		// relative path and the directory name by its name.
		if (this.recurse) {
			for (Iterator i = directory.listSubdirs(workspace).iterator(); i.hasNext();) {
				DirectoryNode subdir = (DirectoryNode) i.next();
				collectFilesIn(
					results, workspace, parentPath + "/" + subdir.getName2(), filter,
					dirName + "/" + subdir.getName2());
			}
		}
	}

	@Override
	public final String toString() {
		if (!this.recurse) {
			return this.path;
		} else {
			return this.path + " (recurse)";
		}
	}

	@Override
	public final String findFile(
		final Workspace workspace, final String parentPath, final String filename) {

		final DirectoryNode directory = workspace.getDirectory(parentPath + this.path);
		return findFileIn(workspace, directory, this.path, filename);
	}

	private String findFileIn(
		final Workspace workspace, final DirectoryNode directory, final String parentPath,
		final String filename) {

		// A file directly in this directory wins before any subdirectory is searched, and
		// subdirectories are tried in listing order, so the first hit found is returned.
		if (directory.hasFile(filename, workspace)) {
			String path = parentPath + "/" + filename;
			path = com.alvilia.collect.PathUtils.normalizePath(path);
			return path;
		}

		if (this.recurse) {
			for (Iterator i = directory.listSubdirs(workspace).iterator(); i.hasNext();) {
				DirectoryNode subdir = (DirectoryNode) i.next();
				String subdirPath = parentPath + "/" + subdir.getName2();
				String result = findFileIn(workspace, subdir, subdirPath, filename);
				if (result != null) return result;
			}
		}

		return null;
	}
}
