package com.alvilia.imogen.source;

import com.alvilia.imogen.Browsable;
import com.alvilia.imogen.Constructible;
import com.alvilia.imogen.NodeCollection;
import com.alvilia.imogen.Project;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.utils.WildcardFilter;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.util.XmlLineList;

import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 *  A group of source files, which may be repopulated at any point depending on what file systems are in scope.
 */
public class SourceGroup implements Constructible, Browsable, Serializable {
	private List fileSystems;     // File systems from which files are collected
	private XmlLineList files;            // Explicitly added files
	/**
	 * Names from file elements marked exclude; this set is passed to every Source and checked
	 * against the listed files.
	 */
	private HashSet excludedFiles;

	//--------------------------------------------------------------------------------
	// Constructors

	/**
	 *  Constructor.
	 */
	public SourceGroup() {
		fileSystems = new ArrayList(1);
		files = new XmlLineList(0);
	}

	//--------------------------------------------------------------------------------
	// Operations

	/**
	 *  Appends a new filesystem from which the files are collected.
	 */
	public final void addFileSystem(final Source fileSystem) {
		fileSystems.add(fileSystem);
	}

	/**
	 *  Stores details of this source group in browse document.
	 */
	public void browse(BuildManager state, Collection nodes) {
		nodes.add(new NodeCollection("File systems", fileSystems));

		nodes.add(new NodeCollection("Files", files));

		nodes.add(new NodeCollection("Excluded files", excludedFiles));
	}

	/**
	 *  Collects source files matching the specified filter from the entire source tree into the list provided.
	 */
	public final void collectSources(final Project project, final Workspace workspace, final String filter,
									 XmlLineList sources) {
		String dir;
		final FilenameFilter nameFilter;

		if (filter.indexOf('/') != -1) {
			final int slash = filter.lastIndexOf('/');
			nameFilter = new WildcardFilter(filter.substring(slash + 1));
			dir = filter.substring(0, slash);
		}
		else {
			nameFilter = new WildcardFilter(filter);
			dir = null;
		}

		if (dir == null) {
			for (final Iterator i = files.iterator(); i.hasNext(); ) {
				final String name = (String)i.next();

				// Without a directory part, a listed file is dropped if it is excluded, and
				// otherwise matched on its whole name.
				if (!excludedFiles.contains(name) && nameFilter.accept(null, name)) {
					sources.add(name);
				}
			}
		}
		else {
			for (final Iterator i = files.iterator(); i.hasNext(); ) {
				final String name = (String)i.next();

				// With a directory part, a listed file qualifies when its name starts with dir,
				// and the wildcard is tested against the whole name.
				if (name.startsWith(dir) && nameFilter.accept(null, name)) {
					sources.add(name);
				}
			}
		}

		// Sources run after the listed files and in the order they were declared, so an excluding
		// directory can remove entries added earlier.
		for (final Iterator i = fileSystems.iterator(); i.hasNext(); ) {
			final Source source = (Source)i.next();
			source.collectFiles(sources, workspace, project.getDirectory(), dir, nameFilter, excludedFiles);
		}
	}

	/**
	 *  Finds an input file to compile.
	 */
	public final String findSource(final Project project, final Workspace workspace, final String filename) {
		// The first Source that finds the name wins. Listed files are not searched, and null means
		// no Source found it.
		for (final Iterator i = fileSystems.iterator(); i.hasNext(); ) {
			final Source fileSystem = (Source)i.next();
			final String result = fileSystem.findFile(workspace, project.getDirectory(), filename);

			if (result != null) {
				return result;
			}
		}

		return null;
	}

	/**
	 *  Used when printing the source tree.
	 */
	@Override
	public String toString() {
		return "Source";
	}

	//--------------------------------------------------------------------------------
	// Constructible methods

	/**
	 *  Initialises this source group.
	 */
	public void construct(DocumentParser parser, Object context, XmlElement element) throws LocatedException {
		// All three collections are reset, so each call rebuilds the group from the element.
		fileSystems = new ArrayList(1);
		files = new XmlLineList(0);
		excludedFiles = new HashSet(0);

		for (final Iterator i = element.getChildren().iterator(); i.hasNext(); ) {
			final XmlElement child = (XmlElement)i.next();
			final String name = child.getName();

			if (name.equals("file")) {
				// The exclude attribute is resolved through the parser before the comparison, so
				// only text that resolves to exactly true after trimming counts as excluding.
				if (parser.resolveFile(child.getAttribute("exclude", "false")).trim().equals("true")) {
					excludedFiles.add(parser.resolveFile(child.getText().trim()));
				}
				else {
					files.add(parser.resolveFile(child.getText().trim()));
				}
			}
			else if (name.equals("directory")) {
				if (parser.resolveFile(child.getAttribute("exclude", "false")).trim().equals("true")) {
					fileSystems.add(new DirectorySource(parser, child, true));
				}
				else {
					fileSystems.add(new DirectorySource(parser, child, false));
				}
			}
			else if (name.equals("vcproj")) {
				// vcproj elements always build an including source; children with any other name
				// are ignored.
				fileSystems.add(new VcprojSource(parser, child, false));
			}
		}
	}
}
