/*
 * Models a workspace directory as a base name plus a parent link, and rebuilds the full path by
 * walking up the parents. listSubdirs and listFiles2 read the directory under the workspace root
 * once and cache the result until reset clears it. Child nodes come from the workspace, not from
 * this class. browse never touches the disk.
 */
package com.alvilia.imogen;

import com.alvilia.collect.PathUtils;
import com.alvilia.collect.SortedArraySet;
import com.alvilia.imogen.builder.BuildSession;
import com.alvilia.imogen.utils.Platform;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;

/**
 * A directory of a workspace; its files and subdirectories are listed
 * on first use and cached until reset.
 */
public class DirectoryNode implements Browsable, Serializable, Comparable {

   /**
    * Shared by every node whose listFiles call returns null, for example when the directory is
    * missing or unreadable.
    */
   private static final SortedArraySet STRING_LIST_EMPTY = new SortedArraySet(String.class,0);
   private static final SortedArraySet DIR_LIST_EMPTY = new SortedArraySet(DirectoryNode.class,0);
   private static final Comparator NAME_ORDER = Platform.getComparator();
   private String name;
   private DirectoryNode parent;
   protected SortedArraySet subdirs;
   private SortedArraySet files;

   DirectoryNode() {
      // Root node: getPath ignores this name and returns "/", but toString shows it.
      this.name = "$/";
      this.parent = null;
   }

   DirectoryNode(String name, DirectoryNode parent) {
      // Only the base name is kept; the rest of the path comes from the parent chain.
      this.name = PathUtils.baseName(name);
      this.parent = parent;
   }

   public void reset() {
      // The next listing call reads the disk again.
      this.subdirs = null;
      this.files = null;
   }

   public final SortedArraySet listSubdirs(Workspace work) {
      if (subdirs != null) return subdirs;
      String path = getPath();

      /* Step 1: access the indicated directory and collect all files */
      File[] list = localFile(work).listFiles();

      /* Step 2: collect the subdirectories */
      if (list != null) {
         subdirs = new SortedArraySet(DirectoryNode.class, list.length);
         for (int ii=0; ii<list.length; ii++) {
            if (list[ii].isDirectory()) {
               // The workspace supplies the node for each child path, for example "/src/" +
               // "main".
               subdirs.appendElement(work.getDirectory(path
                  + list[ii].getName()));
            }
         }
      } else {
         subdirs = DIR_LIST_EMPTY;
      }
      return subdirs;
   }

   private File localFile(Workspace work) {
      return new File(work.getWorkspacePath() + getPath());
   }

   public final String getPath() {
      // Every path ends with '/': root "/", then "/src/", then "/src/main/".
      return (parent==null) ? "/" : parent.getPath() + name + '/';
   }

   public final SortedArraySet listFiles2(Workspace work) {
      if (files != null) return files;

      /* Step 1: access the indicated directory and collect all files */
      File dir;
      File[] list = (dir=localFile(work)).listFiles();

      /* Step 2: collect the plain files */
      if (list != null) {
         files = new SortedArraySet(String.class, list.length);
         files.setComparator(NAME_ORDER);
         for (int ii=0; ii<list.length; ii++) {
            if (list[ii].isFile()) {
               files.appendElement(list[ii].getName());
            }
         }
      } else {
         files = STRING_LIST_EMPTY;
      }
      return files;
   }

   public final boolean hasFile(String name, Workspace work) {
      // The first call lists the directory on disk.
      return listFiles2(work).containsElement(name);
   }

   public final String getName2() {
      return name;
   }

   public String toString() {
      return (parent==null) ? name : parent.toString() + name + '/';
   }

   public void browse(BuildSession session, Collection out) {
      // Shows "?" for a list that has not been read yet.
      if (files == null) out.add("Files: ?");
      else out.add(new NamedCollection("Files", files));
      if (subdirs == null) out.add("Subdirs: ?");
      else out.add(new NamedCollection("Subdirs", subdirs));
   }

   public int compareTo(Object gimmick) {
      DirectoryNode conspiracy = (DirectoryNode) gimmick;
      // Compares base names only, so directories with the same name under different parents
      // compare as equal.
      return NAME_ORDER.compare(name, conspiracy.name);
   }
}
