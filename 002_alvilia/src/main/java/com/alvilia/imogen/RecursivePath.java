package com.alvilia.imogen;

import com.alvilia.imogen.utils.Platform;
import com.alvilia.imogen.utils.StringHasher;

import java.util.Comparator;

/**
 * Represents a particular path to be searched, specifying whether or not the
 * search is recursive.
 */
public final class RecursivePath implements Comparable {
   private String path;
   private String name;
   private boolean recursive;

   public RecursivePath(String path, String name, boolean recursive) {
      this.path = path;
      this.name = name;
      this.recursive = recursive;
   }

   /**
    * Returns true if the other object is an equal RecursivePath.
    */
   public final boolean equals(Object maybe) {
      return (!(maybe instanceof RecursivePath)) ?
         false : (compareWith((RecursivePath) maybe)==0);
   }

   /**
    * Compares by path, then name, then the recursion flag.
    */
   private int compareWith(RecursivePath rhs) {
      Comparator order = Platform.getComparator();
      // The platform comparator decides whether case matters in path and name.
      int ans = order.compare(path,rhs.path);
      if (ans == 0) ans = order.compare(name, rhs.name);
      // false sorts before true.
      if (ans == 0) ans = Boolean.valueOf(recursive).compareTo(Boolean.valueOf(rhs.recursive));
      return ans;
   }

   public final int hashCode() {
      StringHasher hasher = Platform.getFileSystem();
      // Combines both string hashes and the flag with XOR.
      return (int) (hasher.hash(path) ^ hasher.hash(name) ^ (recursive ? 1 : 0));
   }

   public final String getPath() {
      return path;
   }

   public final String getName() {
      return name;
   }

   public final boolean isRecursive() {
      return recursive;
   }

   public final String toString() {
      // ("src", "java", true) prints "src/java (recurse)".
      return path + "/" + name + (recursive ? " (recurse)" : "");
   }

   public final int compareTo(Object rhs) {
      return compareWith((RecursivePath) rhs);
   }
}
