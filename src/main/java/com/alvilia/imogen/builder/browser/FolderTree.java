package com.alvilia.imogen.builder.browser;

import com.alvilia.imogen.Browsable;
import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.collect.PathUtils;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A tree of the workspace's folders and files.
 *
 */
public class FolderTree implements Browsable {

	/** The folders. */
	private Map folders;

	/** The root node. */
	private FolderNode rootNode;

	/** The workspace. */
	private Workspace workspace;

	/**
	 * Instantiates a new folder tree.
	 * 
	 * @param workspace
	 *            the workspace
	 */
	public FolderTree(Workspace workspace) {
		this.workspace = workspace;
		this.folders = new HashMap();
		// The root goes into the map under "." before any file is placed, because folderFor only
		// stops recursing at a key already in the map.
		this.folders.put(
				".",
				this.rootNode = new FolderNode(
						new java.io.File(workspace.getWorkspacePath()), "$/"));

		for (Iterator i = workspace.getFiles().iterator(); i.hasNext();) {
			BuildFile f = (BuildFile) i.next();
			String path = PathUtils.directoryName(f.getFullPath());
			// Missing folders along the path are created on demand, so only folders that hold at
			// least one file (or have such a descendant) appear.
			FolderNode node = this.folderFor(path);
			node.addFile(f);
		}
	}

	/**
	 * Returns the node for a folder, creating it and its parents if needed.
	 * 
	 * @param path
	 *            the path
	 * 
	 * @return the folder node
	 */
	private FolderNode folderFor(String path) {
		// Keys ignore case and slash style, so "Src\Gfx" and "src/gfx" share one node; that node
		// keeps the spelling of whichever path created it first.
		String key = path.toLowerCase().replace('\\', '/');

		FolderNode result = (FolderNode) this.folders.get(key);

		if (result == null) {
			String parentName = PathUtils.directoryName(path);
			result = new FolderNode(new File(this.workspace.getWorkspacePath()
					+ File.separator + path), PathUtils.baseName(path));
			// The parent is resolved (and created if needed) before the child is registered, so
			// every new node is attached to the tree before it can be found in the map.
			this.folderFor(parentName).addSubfolder(result);
			this.folders.put(key, result);
		}

		return result;
	}

	public void browse(BuildManager context, Collection list) {
		rootNode.browse(context, list);
	}

	public String toString() {
		return "$/";
	}
}
