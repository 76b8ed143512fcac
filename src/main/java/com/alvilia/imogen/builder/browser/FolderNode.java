package com.alvilia.imogen.builder.browser;

import com.alvilia.imogen.Browsable;
import com.alvilia.imogen.Described;
import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.builder.BuildManager;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * A node in the folder tree.
 *
 */
class FolderNode implements Described, Browsable, Comparable {

	/** The directory. */
	private File dir;

	/** The subfolders of this node. */
	private TreeSet subfolders;

	/** The files in this node. */
	private TreeSet files;

	/** The name of this node. */
	private String name;

	/**
	 * Instantiates a new folder node.
	 * 
	 * @param dir
	 *            the dir
	 * @param name
	 *            the name
	 */
	public FolderNode(File dir, String name) {
		this.dir = dir;
		this.name = name;
		this.subfolders = new TreeSet();
		this.files = new TreeSet();
	}

	public void browse(BuildManager context, Collection list) {
		// Subfolders come first, sorted by name ignoring case, then files in their own TreeSet
		// order, each wrapped in a FileEntry so only its base name is shown.
		list.addAll(this.subfolders);
		for (Iterator i = this.files.iterator(); i.hasNext();) {
			BuildFile file = (BuildFile) i.next();
			list.add(new FileEntry(file));
		}
	}

	public final void addFile(BuildFile f) {
		this.files.add(f);
	}

	public final void addSubfolder(FolderNode node) {
		this.subfolders.add(node);
	}

	public String toString() {
		return this.name;
	}

	public final String describe() {
		return this.dir.getAbsolutePath();
	}

	/**
	 * Names that differ only in case compare equal, so a TreeSet keeps only the first of such
	 * folders. Comparing with anything other than a FolderNode throws ClassCastException.
	 */
	public int compareTo(Object o) {
		FolderNode them = (FolderNode) o;
		return String.CASE_INSENSITIVE_ORDER.compare(this.name, them.name);
	}
}
