/*
 * Reads a Visual C++ project file and keeps the relative paths of the files it builds for the
 * current configuration. The constructor loads the project with XmlProcessor.loadConfig and walks
 * its Files element once; collectFiles and findFile then consult only that stored list, ignoring
 * the workspace and parent paths they are given.
 */
package com.alvilia.imogen.source;

import com.alvilia.util.XmlLineList;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.imogen.error.XmlProcessor;

import java.io.FilenameFilter;
import java.util.Iterator;

public final class VcprojSource extends FileSourceEntry {

	private XmlLineList files;

	public VcprojSource(final XmlProcessor processor, final XmlElement root)
		throws LocatedException {

		this(
			processor.getProject(), processor.resolvePath(root.getText()),
			processor.getConfiguration());
	}

	private VcprojSource(
		final Workspace workspace, final String path, final String configName)
		throws LocatedException {

		this.files = new XmlLineList();

		XmlProcessor processor = XmlProcessor.loadConfig(workspace, path, configName, null, false);

		// The configuration name is suffixed with "|Win32", so a configuration named Debug matches
		// a FileConfiguration whose Name is Debug|Win32.
		addProjectFiles(
			processor.getRoot().getChild("Files"),
			configName + "|Win32");
	}

	private void addProjectFiles(final XmlElement left, final String configName)
		throws LocatedException {

		for (Iterator i = left.getChildren().iterator(); i.hasNext();) {
			XmlElement current = (XmlElement) i.next();
			// Filter elements are nested groups and are descended recursively; children with other
			// names are skipped.
			if (current.getName().equals("Filter")) {
				addProjectFiles(current, configName);
			} else if (current.getName().equals("File")) {
				XmlElement fileConfig = null;
				for (Iterator j = current.getChildrenNamed("FileConfiguration").iterator(); j.hasNext();) {
					XmlElement candidate = (XmlElement) j.next();
					String candConfName = candidate.getAttribute("Name", "");
					if (candConfName.equals(configName)) {
						fileConfig = candidate;
						break;
					}
				}
				// A file is kept unless its matching configuration marks it ExcludedFromBuild; a
				// file with no matching configuration is kept.
				if (fileConfig == null || !fileConfig.getBooleanAttribute("ExcludedFromBuild", false))
				{
					String relPath = com.alvilia.collect.PathUtils.normalizePath(
						current.getRequiredAttribute("RelativePath"));
					this.files.add(relPath);
				}
			}
		}
	}

	@Override
	public final void collectFiles(
		final XmlLineList workspace, final com.alvilia.imogen.Workspace associated,
		final String arg2, final String arg3, final FilenameFilter filter) {

		for (Iterator i = this.files.iterator(); i.hasNext();) {
			String relPath = (String) i.next();
			// The filter is applied to the whole stored relative path, not just the file name.
			if (filter.accept(null, relPath)) {
				workspace.add(relPath);
			}
		}
	}

	@Override
	public final String findFile(
		final Workspace workspace, final String parentPath, final String filename) {

		for (Iterator i = this.files.iterator(); i.hasNext();) {
			String relPath = (String) i.next();
			// The comparison ignores case but covers the full stored path, so a name matches only
			// when written as the project lists it.
			if (relPath.equalsIgnoreCase(filename)) return relPath;
		}
		return null;
	}
}
