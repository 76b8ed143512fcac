package com.alvilia.imogen.builder.command;

import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.utils.WildcardFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Deletes files matching wildcard patterns below a base directory, then optionally the directories
 * left empty. Scan state lives in fields, so one instance must not run two deletes at once.
 */
public final class FileCleaner {

	// attributes
	private WildcardFilter filter = new WildcardFilter("*");
	private ArrayList matchedFiles;
	private ArrayList patterns;
	private boolean verbose;
	private boolean recursive;

	/**
	 * Base construction
	 */
	public FileCleaner() {
		this.matchedFiles = new ArrayList();
		this.patterns = new ArrayList();
		this.verbose = false;
		this.recursive = false;
	}

	/**
	 * Turn on/off verbose deletion
	 * @param verbose <tt>true</tt> to set verbose on
	 */
	public final void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	/**
	 * Turn on or off removal of empty directories after deleting
	 * @param recursive <tt>true</tt> to set recursion on
	 */
	public final void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	/**
	 * Clear the existing list of patterns and read in a new list of patterns
	 * @param list a colon delimited list of patterns
	 * @return result code
	 */
	public final int parsePatterns(String list) {
		this.patterns.clear();
		// Patterns are split on colons, tabs and line breaks but not spaces, and empty segments
		// are skipped. For example "*.o:*.tmp" gives two patterns.
		StringTokenizer strTok = new StringTokenizer(list, ":\t\n\r\f");

		while (strTok.hasMoreTokens()) {
			WildcardFilter pattern = new WildcardFilter(strTok.nextToken());
			this.patterns.add(pattern);
		}

		// If we didn't read in any patterns, return an error code
		if (this.patterns.size() == 0) {
			// Input with no tokens, such as "" or ":::", leaves the pattern list empty and returns
			// 2003.
			return 2003;
		}

		return 0;
	}

	/**
	 * Delete the files below the specified base directory which match the current list of
	 * patterns. Empty directories are removed too if specified by a previous call to setRecursive()
	 * @param base the base directory
	 * @param writer for IO
	 * @return command result code
	 */
	public final int delete(File base, LineWriter writer) {
		int status;
		boolean error = false;
		int fileCount = 0;

		// get a list of files which match the patterns
		this.matchedFiles.clear();

		for(int i = 0; i < this.patterns.size(); i++) {
			// collectFiles reads this.filter, so the field is swapped before each pattern's scan.
			filter = (WildcardFilter)this.patterns.get(i);
			collectFiles(base);
		}

		for(int i = 0; i < this.matchedFiles.size(); i++) {
			File file = (File)this.matchedFiles.get(i);
			// A failed delete marks the result as an error, but the remaining files are still
			// tried.
			if ((status = BuiltinCommand.deleteFile(file, writer)) != 0) {
				String message = "Error: Cannot delete '" + file.getAbsolutePath() + "'";
				Logger2.getInstance().logVerbose(message);
				error = true;
			} else {
				fileCount++;
				if (this.verbose) {
					writer.writeLine("Deleting file '" + file.getAbsolutePath() + "'");
				}
			}
		}

		// Tell the user how much work was done
		writer.writeLine(fileCount + " File(s) deleted");

		if (this.recursive) {
			// get a list of empty directories
			this.matchedFiles.clear();
			// Empty directories are collected only after the files are deleted, so directories
			// that this call emptied are found too.
			collectEmptyDirs(base);

			String root = base.getAbsolutePath();

			for(int i = 0; i < this.matchedFiles.size(); i++) {
				File subDir = (File)this.matchedFiles.get(i);
				String current = subDir.getAbsolutePath();

				// walk back up the directory tree until we reach the specified base directory
				// deleting empty subdirectories as we return back up the tree
				while (current.compareTo(root) != 0) {
					File next = subDir.getParentFile();
					if (!subDir.delete()) {
						// a parent that still holds other entries is left in place
						String[] remaining = subDir.list();
						if (subDir != this.matchedFiles.get(i) && remaining != null && remaining.length > 0) {
							break;
						}
						String message = "Error: Cannot delete '" + subDir.getAbsolutePath() + "'";
						Logger2.getInstance().logVerbose(message);
						error = true;
						break;
					}
					subDir = next;
					current = subDir.getAbsolutePath();
				}

				if (this.verbose) {
					File file = (File)this.matchedFiles.get(i);
					writer.writeLine("Removing directory '" + file.getAbsolutePath() + "'");
				}
			}

			// Counts the empty directories that were found, not the parents removed during the
			// walk up.
			fileCount = this.matchedFiles.size();

			// Clean up the base directory if it is also now empty
			File[] list = base.listFiles();
			if (list.length == 0) {
				base.delete();
				fileCount++;
			}

			// Tell the user how much work was done
			writer.writeLine(fileCount + " Directory(ies) removed");
		}

		// Returns 2 if any file or empty directory delete failed, otherwise 0. The outcome of deleting
		// base itself is not checked.
		return (error) ? 2 : 0;
	}

	/**
	 * Recursively search some directories for files that match the current wildcard
	 * @param base File representing the current root directory to be searched
	 */
	private void collectFiles(File base) {
		// search the directory for files that match the current wildcard
		File[] list = base.listFiles(this.filter);

		// This listing holds only entries accepted by the current filter. Subdirectories are
		// searched separately below.
		for(int i = 0, n = list.length; i < n; i++) {
			File file = list[i];

			// keep track of which files match so we can delete after the scan
			if (file.isFile()) {
				this.matchedFiles.add(file);
			}
		}

		// recursively scan subdirectories
		list = base.listFiles();

		for(int i = 0, n = list.length; i < n; i++) {
			File dir = list[i];
			if (dir.isDirectory()) {
				collectFiles(dir);
			}
		}
	}

	/**
	 * Scan the specified directory recursively for empty directories
	 * keep a list of the empty directories encountered
	 * @param base File representing the current root directory to be searched
	 */
	private void collectEmptyDirs(File base) {
		File[] list = base.listFiles();

		// scan for empty subdirectories and add them to the list
		for(int i = 0, n = list.length; i < n; i++) {
			File file = list[i];
			if (file.isDirectory()) {
				boolean isEmpty = true;

				File[] dirList = file.listFiles();
				for(int j = 0, m = dirList.length; j < m; j++) {
					File dirEntry = dirList[j];
					// Entries that are neither a regular file nor a directory do not stop a
					// directory from counting as empty.
					if (dirEntry.isFile() || dirEntry.isDirectory()) {
						isEmpty = false;
						break;
					}
				}

				if (isEmpty) {
					// Only the deepest empty directory in a chain is listed. The walk up in delete
					// removes the parents that become empty.
					this.matchedFiles.add(file);
				}
				else {
					// not empty, so keep scanning recursively
					collectEmptyDirs(file);
				}
			}
		}
	}
}
