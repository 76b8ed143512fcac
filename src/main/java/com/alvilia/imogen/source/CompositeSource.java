/*
 * Gathers a project's source files from explicitly listed paths plus a list of FileSourceEntry
 * sources. construct fills both lists from XML, collectFiles matches a pattern against the
 * explicit list and then every source, and findFile asks only the sources, in order.
 */
package com.alvilia.imogen.source;

import com.alvilia.util.XmlLineList;
import com.alvilia.imogen.Browsable;
import com.alvilia.imogen.Constructible;
import com.alvilia.imogen.NamedCollection;
import com.alvilia.imogen.Project;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.BuildSession;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.imogen.error.XmlProcessor;
import com.alvilia.imogen.utils.WildcardFilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class CompositeSource implements Constructible, Browsable, Serializable {

	private List sources;
	private XmlLineList files;

	public CompositeSource() {
		this.sources = new ArrayList(1);
		this.files = new XmlLineList(0);
	}

	public final void addSource(final FileSourceEntry fileSourceEntry) {
		this.sources.add(fileSourceEntry);
	}

	/**
	 * Exposes the sources and the explicit file list as two named entries appended to the given
	 * collection.
	 */
	public void browse(final BuildSession buildSession, final Collection parentPath) {
		parentPath.add(new NamedCollection("File systems", this.sources));
		parentPath.add(new NamedCollection("Files", this.files));
	}

	public final void collectFiles(
		final Project path, final Workspace workspace, final String filename,
		final XmlLineList results) {

		WildcardFilter filter;
		String parentPath;
		if (filename.indexOf('/') != -1) {
			int sep = filename.lastIndexOf('/');
			filter = new WildcardFilter(filename.substring(sep + 1));
			parentPath = filename.substring(0, sep);
		} else {
			filter = new WildcardFilter(filename);
			parentPath = null;
		}

		if (parentPath == null) {
			for (Iterator i = this.files.iterator(); i.hasNext();) {
				String relPath = (String) i.next();
				// The filter sees the whole listed path here, whereas DirectorySource tests bare
				// file names.
				if (filter.accept(null, relPath)) {
					results.add(relPath);
				}
			}
		} else {
			for (Iterator i = this.files.iterator(); i.hasNext();) {
				String relPath = (String) i.next();
				// This is a plain prefix test, so a parentPath of src also admits paths beginning
				// with srcold.
				if (relPath.startsWith(parentPath)) {
					if (filter.accept(null, relPath)) {
						results.add(relPath);
					}
				}
			}
		}

		for (Iterator i = this.sources.iterator(); i.hasNext();) {
			FileSourceEntry fSourceEntry = (FileSourceEntry) i.next();
			// Each source receives the project directory as its parent path and the directory part
			// of the pattern as its subPath.
			fSourceEntry.collectFiles(results, workspace, path.getDirectory(), parentPath, filter);
		}
	}

	public final String findFile(
		final Project path, final Workspace workspace, final String filename) {

		// Explicit file entries are not searched; the first source returning a non-null path wins.
		for (Iterator i = this.sources.iterator(); i.hasNext();) {
			FileSourceEntry source = (FileSourceEntry) i.next();
			String file = source.findFile(workspace, path.getDirectory(), filename);
			if (file != null) {
				return file;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "Source";
	}

	public void construct(
		final XmlProcessor processor, final Object parent, final XmlElement root)
		throws LocatedException {

		// Both lists are replaced, so sources added earlier through addSource are dropped;
		// children other than file, directory and vcproj are ignored.
		this.sources = new ArrayList(1);
		this.files = new XmlLineList(0);

		for (Iterator i = root.getChildren().iterator(); i.hasNext();) {
			XmlElement current = (XmlElement) i.next();
			if (current.getName().equals("file")) {
				this.files.add(processor.evaluate(current.getText().trim()));
			} else if (current.getName().equals("directory")) {
				this.sources.add(new DirectorySource(processor, current));
			} else if (current.getName().equals("vcproj")) {
				this.sources.add(new VcprojSource(processor, current));
			}
		}
	}
}
