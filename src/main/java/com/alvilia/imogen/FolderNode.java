package com.alvilia.imogen;

import com.alvilia.util.BuildFileSet;
import com.alvilia.util.FileUtil;

import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.utils.Platform;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;

/**
 * A node representing a folder.
 */
public class FolderNode implements Browsable, Serializable, Comparable {

    /**
     * Shared empty set returned when the folder cannot be listed; every node whose listing fails
     * holds this same instance.
     */
    private static final BuildFileSet EMPTY_FILES = new BuildFileSet(String.class, 0);

    private static final BuildFileSet EMPTY_DIRS = new BuildFileSet(FolderNode.class, 0);

    /**
     * Platform comparator used both to order file names and to order sibling folders in compareTo.
     */
    private static final Comparator NAME_ORDER = Platform.getComparator();

    private String name;

    private FolderNode parent;

    protected BuildFileSet subdirs;

    private BuildFileSet files;

    /**
     * Create the top level node.
     */
    FolderNode() {
        // The root display name seeds toString, so a child named a prints as "$/a/"; path() still
        // gives "/" for the root.
        name = "$/"; //$NON-NLS-1$
        parent = null;
    }

    /**
     * Create a node for the given named folder within the given parent node.
     * @param dirName the name of the directory represented by the new node
     * @param parent the parent node
     */
    FolderNode(String dirName, FolderNode parent) {
        this.name = FileUtil.baseName(dirName);
        this.parent = parent;
    }

    /**
     * Clear the cached lists of files and subdirs.
     */
    public void clearCache() {
        subdirs = null;
        files = null;
    }

    /**
     * Get the list of subdirectories within this directory.
     * @param workspace the current workspace
     * @return the list of subdirs
     */
    public final BuildFileSet listSubdirs(Workspace workspace) {
        // Listed once and cached until clearCache() drops it.
        if (subdirs == null) {
            File dir = directoryFor(workspace);
            // listFiles returns null when the path is not a directory or cannot be read; that case
            // gets the shared empty set.
            File[] children = dir.listFiles();
            if (children != null) {
                StringBuilder sb = new StringBuilder();
                // Relative prefix with no leading slash: "" for the root, "a/b/" for b under a, so
                // a child c is looked up as "a/b/c".
                appendPath(sb);
                String pathTester = sb.toString();
                // Capacity is an upper bound, since plain files are skipped.
                subdirs = new BuildFileSet(FolderNode.class, children.length);
                for (int i = 0; i < children.length; i++) {
                    if (children[i].isDirectory()) {
                        subdirs.append(workspace.getFolder(pathTester + children[i].getName()));
                    }
                }
            } else {
                subdirs = EMPTY_DIRS;
            }
        }
        return subdirs;
    }

    /**
     * Get the directory represented by this node.
     * @param workspace the current workspace
     * @return the directory
     */
    private File directoryFor(Workspace workspace) {
        // path() always starts and ends with '/', e.g. root path + "/a/b/".
        return new File(workspace.getDirPath() + path());
    }

    /**
     * Root gives "/", a gives "/a/", b under a gives "/a/b/".
     */
    public final String path() {
        if (parent == null) {
            return "/"; //$NON-NLS-1$
        } else {
            return parent.path() + name + "/"; //$NON-NLS-1$
        }
    }

    /**
     * Same as path() without the leading slash; the root adds nothing.
     */
    private void appendPath(StringBuilder sb) {
        if (parent != null) {
            parent.appendPath(sb);
            sb.append(name);
            sb.append('/');
        }
    }

    /**
     * Get the list of files within this directory node.
     * @param workspace the current workspace
     * @return the list of files in the folder
     */
    public final BuildFileSet listFiles(Workspace workspace) {
        // Cached like subdirs; clearCache() forces a new disk listing.
        if (files == null) {
            File dir = directoryFor(workspace);
            File[] children = dir.listFiles();
            if (children != null) {
                files = new BuildFileSet(String.class, children.length);
                files.setComparator(NAME_ORDER);
                for (int i = 0; i < children.length; i++) {
                    if (children[i].isFile()) {
                        files.append(children[i].getName());
                    }
                }
            } else {
                files = EMPTY_FILES;
            }
        }
        return files;
    }

    /**
     * Represent the object as a string.
     * @return the path of the folder node
     */
    public String toString() {
        if (parent == null) {
            return name;
        } else {
            return parent.toString() + name + "/"; //$NON-NLS-1$
        }
    }

    /**
     * Lists the directory on first use if not already cached.
     */
    public final boolean containsFile(String string, Workspace workspace) {
        return this.listFiles(workspace).containsElement(string);
    }

    public final String getName() {
        return name;
    }

    public void browse(BuildManager buildManager, Collection descendants) {
        // Unloaded lists show as "?" so browsing never touches the disk.
        if (files == null) {
            descendants.add("Files: ?"); //$NON-NLS-1$
        } else {
            descendants.add(new NodeCollection("Files", files)); //$NON-NLS-1$
        }
        if (subdirs == null) {
            descendants.add("Subdirs: ?"); //$NON-NLS-1$
        } else {
            descendants.add(new NodeCollection("Subdirs", subdirs)); //$NON-NLS-1$
        }
    }

    /**
     * Only the names are compared, so same-named folders under different parents order as equal.
     */
    public int compareTo(Object obj) {
        FolderNode node = (FolderNode) obj;
        return NAME_ORDER.compare(this.name, node.name);
    }

}
