/*
 * Supplies source files from one directory, relative to the project directory and the document
 * base path, optionally walking its subdirectories. The parsing constructor resolves and
 * normalizes the directory text and the filter, and checks that the directory exists unless it is
 * marked optional. collectFiles narrows the caller's filter with this source's own wildcard and
 * turns the group's excluded names into File keys. It then walks the workspace folder nodes,
 * adding matching paths to the list or, for an excluding source, removing them. findFile searches
 * the same tree and returns the first match.
 */
package com.alvilia.imogen.source;

import com.alvilia.imogen.FolderNode;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.utils.AndFilenameFilter;
import com.alvilia.imogen.utils.WildcardFilter;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.util.FileUtil;
import com.alvilia.util.XmlLineList;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;

public final class DirectorySource extends Source implements Serializable {
	//--------------------------------------------------------------------------------
	// Member data

	private String directory;
	private boolean recurse;
	private String filter;
	private boolean exclude;

	//--------------------------------------------------------------------------------
	// Constructors/destructors

	/**
	 *  Constructor.
	 */
	public DirectorySource(final String directory, final boolean recurse, final String filter) {
		this.directory = directory;
		this.recurse = recurse;
		this.filter = filter;
	}

	/**
	 *  Constructor, parsing an element which looks like:
	 * <directory
	 * recurse="false" optional="false">
	 * src/win
	 * </directory>
	 */
	public DirectorySource(DocumentParser parser, XmlElement element, boolean exclude) throws LocatedException {
		// optional only skips the existence check below; it has no other effect.
		final boolean optional = element.getBooleanAttribute("optional", false);

		directory = element.getText().trim();
		directory = parser.resolveValue((String)null, directory);
		directory = FileUtil.normalize(directory);

		// An empty element, or one that normalizes to nothing, means the base directory itself.
		if (directory.length() == 0) {
			directory = ".";
		}

		recurse = element.getBooleanAttribute("recurse", false);

		String filterText = element.getAttribute("filter", "");
		filter = parser.resolveValue((String)null, filterText);
		this.exclude = exclude;

		final File file = new File(
				parser.getProject().getDirPath() + "/" + parser.getBasePath() + "/" + directory);
		if (!optional && (!file.exists() || !file.isDirectory())) {
			throw new LocatedException("The directory '" + directory + "' does not exist relative to " +
									   parser.getBasePath(), element);
		}
	}

	//--------------------------------------------------------------------------------
	// Operations

	/**
	 *  Populates the list of sources.
	 */
	@Override
	public final void collectFiles(final XmlLineList sources, final Workspace workspace, final String location,
								   final String subDirectory, FilenameFilter filter, final HashSet excludedFiles) {
		// location is prepended as given, so it is expected to end with a separator; for example
		// location proj/ and directory src give root proj/src/.
		String rootDirectory = location + directory + "/";
		String thisPath;

		// A subdirectory taken from the group's filter narrows the walk, while thisPath keeps the
		// path relative to directory for building output names.
		if (subDirectory != null) {
			thisPath = subDirectory;
			rootDirectory += subDirectory;
		}
		else {
			thisPath = ".";
		}

		// A name must be accepted by both the caller's filter and this source's wildcard. Only the
		// parameter is reassigned; the caller's filter object is left as it was.
		if (this.filter.length() > 0) {
			filter = new AndFilenameFilter(filter, new WildcardFilter(this.filter));
		}

		final HashSet excluded = new HashSet();
		if (excludedFiles != null) {
			for (final Iterator i = excludedFiles.iterator(); i.hasNext(); ) {
				final String excludedFile = (String)i.next();
				// Excluded names are keyed as File objects built from the same normalized form as
				// collected paths; for example directory src, thisPath . and name a.c give
				// src/a.c.
				excluded.add(new File(FileUtil.normalize(directory + "/" + thisPath + "/" + excludedFile)));
			}
		}

		collectDirectory(sources, workspace, thisPath, filter, rootDirectory, excluded);
	}

	//--------------------------------------------------------------------------------
	// Private methods

	private void collectDirectory(XmlLineList sources, Workspace workspace, String thisPath, FilenameFilter filter,
								  String directory, HashSet excludedFiles) {
		final FolderNode node = workspace.getFolder(directory);
		final Iterable files = node.listFiles(workspace);

		for (final Iterator i = files.iterator(); i.hasNext(); ) {
			final String name = (String)i.next();

			if (filter.accept(null, name)) {
				final String thisFile = FileUtil.normalize(this.directory + "/" + thisPath + "/" + name);
				// Collected paths must stay relative; a leading slash aborts the build.
				if (thisFile.charAt(0) == '/') {
					throw new BuildException("Path begins with /");
				}

				// An excluding source removes matches that earlier sources added, so the order of
				// sources in the group matters.
				if (exclude) {
					sources.remove(thisFile);
				}
				else {
					if (!excludedFiles.contains(new File(thisFile))) {
						sources.add(thisFile);
					}
				}
			}
		}

		// Recursion extends both the relative thisPath and the workspace directory by the
		// subfolder name, and applies the same filter and exclusion set at every level.
		if (recurse) {
			for (final Iterator i = node.listSubdirs(workspace).iterator(); i.hasNext(); ) {
				final FolderNode subnode = (FolderNode)i.next();
				collectDirectory(sources, workspace, thisPath + "/" + subnode.getName(), filter,
								 directory + "/" + subnode.getName(), excludedFiles);
			}
		}
	}

	/**
	 *  Generates a description of this source.
	 */
	@Override
	public final String toString() {
		if (!recurse) {
			return directory;
		}
		else {
			return directory + " (recurse)";
		}
	}

	/**
	 *  Finds a file within this source tree.
	 */
	@Override
	public final String findFile(final Workspace workspace, final String location, final String filename) {
		final FolderNode root = workspace.getFolder(location + directory);
		return findInDirectory(workspace, root, directory, filename);
	}

	/**
	 *  Checks the specified folder node and possibly its children for a specific file.
	 */
	private String findInDirectory(final Workspace workspace, final FolderNode node, final String directory,
								   final String filename) {
		// The search is depth-first: a file directly in this folder wins over any in subfolders,
		// and subfolders are tried in listSubdirs order.
		if (node.containsFile(filename, workspace)) {
			return FileUtil.normalize(directory + "/" + filename);
		}
		else if (recurse) {
			for (final Iterator i = node.listSubdirs(workspace).iterator(); i.hasNext(); ) {
				final FolderNode subnode = (FolderNode)i.next();
				final String result = findInDirectory(workspace, subnode,
													  directory + "/" + subnode.getName(), filename);
				if (result != null) {
					return result;
				}
			}

			return null;
		}
		else {
			return null;
		}
	}
}
