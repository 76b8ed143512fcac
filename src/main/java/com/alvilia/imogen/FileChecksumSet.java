/*
 * Describes a requirement that a comma-separated list of files exists on a named OS, optionally
 * with CRC-64 checksums of their contents. It can be built from XML through construct, from
 * Settings, or directly, and written back with toProperties. isInstalled checks the OS, file
 * existence and stored checksums once and caches the answer in state. getChecksum folds the
 * per-file checksums into one cached value. Equality, ordering and hashing use only the files
 * string.
 */
package com.alvilia.imogen;

import com.alvilia.util.XmlLineList;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.exec.Environment;
import com.alvilia.imogen.utils.Crc64;
import com.alvilia.imogen.utils.Platform;
import com.alvilia.imogen.utils.Settings;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public class FileChecksumSet implements Constructible, Comparable {

	private String osName;

	private String files;

	private boolean checksumsEnabled;

	/**
	 * One checksum per entry of files, in the same order; null when none were given, in which case
	 * sums are computed from disk on demand.
	 */
	private long[] checksums;

	/**
	 * Returned when checksums are off or there are no names; set to 0 in the static block.
	 */
	private static Long defaultChecksum;

	/**
	 * Cached result of isInstalled; it is not reset when fields change, and only setState can
	 * override it.
	 */
	private transient TriState2 state = TriState2.Unknown;

	private transient Long cachedChecksum;

	/**
	 * Each name is expanded through Environment before reading; a missing or non-regular file
	 * contributes -1.
	 */
	private static long[] computeChecksums(final String[] names) {
		final long[] sums = new long[names.length];
		for (int i = 0; i < names.length; ++i) {
			sums[i] = checksumOf(toFile(names[i]));
		}
		return sums;
	}

	private String[] fileNames() {
		// An empty files string yields one empty name, not an empty array.
		return files.split(",");
	}

	public FileChecksumSet() {
	}

	public FileChecksumSet(final String osName, final String files, final boolean checksumsEnabled) {
		this();
		this.osName = osName;
		this.files = files;
		this.checksumsEnabled = checksumsEnabled;
	}

	/**
	 * Reverse of toProperties, reading the keys "os", "files" and "checksums". Here checksums are
	 * decimal, unlike the hexadecimal form read by construct. A count that differs from the number
	 * of files throws IOException.
	 */
	public FileChecksumSet(final Settings properties) throws IOException {
		this((String)properties.get("os"), (String)properties.get("files"), properties.get("checksums") != null);
		if (checksumsEnabled) {
			final String[] stringSums = ((String)properties.get("checksums")).split(",");
			checksums = new long[stringSums.length];
			if (checksums.length != files.split(",").length) {
				throw new IOException("Number of files did not match number of checksums in build request");
			}
			for (int i = 0; i < checksums.length; ++i) {
				checksums[i] = Long.parseLong(stringSums[i]);
			}
		}
	}

	public final Settings toProperties() {
		final Settings properties = new Settings();
		properties.put("os", osName);
		properties.put("files", files);
		if (checksumsEnabled) {
			final StringBuilder checksumString = new StringBuilder();
			// Uses the stored sums when present, otherwise computes them now, so the output
			// reflects the disk at call time.
			for (final long sum : ( checksums != null) ? checksums : computeChecksums(fileNames()) ) {
				if (checksumString.length() != 0) {
					checksumString.append(',');
				}
				checksumString.append(sum);
			}
			properties.put("checksums", checksumString.toString());
		}
		return properties;
	}

	public final boolean isChecksummed() {
		return checksumsEnabled;
	}

	public final boolean filesPresent() {
		return allFilesExist(files.split(","));
	}

	/**
	 * Starts from the first checksum and folds each later one in with Crc64.updateLong, so sums a,
	 * b, c give updateLong(updateLong(a, b), c). The result is cached, so later changes on disk
	 * are not seen.
	 */
	public final long getChecksum() {
		if (cachedChecksum == null) {
			if (checksumsEnabled) {
				if (checksums != null) {
					long result = checksums[0];
					for (int i = 1; i < checksums.length; ++i) {
						result = Crc64.updateLong(result, checksums[i]);
					}
					cachedChecksum = result;
				}
				else {
					// Computing from disk requires the set to be installed; otherwise a
					// BuildException carries the describeMismatch text.
					if (!isInstalled()) {
						throw new BuildException(this + " is not installed: " + describeMismatch());
					}
					final String[] names = fileNames();
					if (names.length > 0) {
						long result = checksumOf(toFile(names[0]));
						for (int j = 1; j < names.length; ++j) {
							result = Crc64.updateLong(result, checksumOf(toFile(names[j])));
						}
						cachedChecksum = result;
					}
					else {
						cachedChecksum = FileChecksumSet.defaultChecksum;
					}
				}
			}
			else {
				cachedChecksum = FileChecksumSet.defaultChecksum;
			}
		}
		return cachedChecksum;
	}

	public final String getFiles() {
		return files;
	}

	public final String getOsName() {
		return osName;
	}

	/**
	 * Uses String order of files alone, so sets for different OSes with the same files compare
	 * equal.
	 */
	public final int compareFiles(final FileChecksumSet other) {
		return files.compareTo(other.files);
	}

	public int compareTo(final Object o) {
		return compareFiles((FileChecksumSet)o);
	}

	@Override
	public boolean equals(final Object other) {
		return other != null && other instanceof FileChecksumSet && 0 == compareFiles((FileChecksumSet)other);
	}

	@Override
	public int hashCode() {
		return files.hashCode();
	}

	/**
	 * Evaluated once. The state starts False and becomes True on an OS match, where "*" matches
	 * any platform and other names compare case-insensitively. It drops back to False if any
	 * non-empty name is missing or any stored checksum differs from the disk. Without stored
	 * checksums, existence of the files is enough.
	 */
	public final boolean isInstalled() {
		if (state == TriState2.Unknown) {
			state = TriState2.False;
			if (osName.equals("*") || Platform.getPlatformName().equalsIgnoreCase(osName)) {
				state = TriState2.True;
				final String[] names = files.split(",");
				if (names.length > 0) {
					if (allFilesExist(names)) {
						// Stored checksums must match the files on disk
						if (checksums != null) {
							final long[] sums = computeChecksums(names);
							if (sums.length != checksums.length) {
								throw new BuildException("Checksum lengths differed");
							}
							for (int i = 0; i < checksums.length; ++i) {
								if (checksums[i] != sums[i]) {
									state = TriState2.False;
									break;
								}
							}
						}
					}
					else {
						state = TriState2.False;
					}
				}
			}
		}
		return state == TriState2.True;
	}

	/**
	 * Collects one line per reason the set does not match this machine and joins the lines with
	 * newlines.
	 */
	public final String describeMismatch() {
		final XmlLineList description = new XmlLineList();
		if (!osName.equals("*") && !osName.equalsIgnoreCase(Platform.getPlatformName())) {
			description.add("This machine's OS is " + Platform.getPlatformName() + ", not " + osName);
		}
		int i = 0;
		for (final String name : fileNames()) {
			if (name.length() > 0) {
				// If expansion fails, its message is reported in place of the file check.
				try {
					final String expanded = Environment.expand(name);
					if (!fileExists(expanded)) {
						description.add("The file '" + expanded + "' does not exist");
					}
					else if (checksums != null) {
						final long checksum = checksums[i];
						final File file = toFile(expanded);
						if (file == null || !file.exists() || checksumOf(file) != checksum) {
							description.add("The checksum for '" + expanded + "' does not match");
						}
					}
				}
				catch (LocatedException e) {
					description.add(e.getMessage());
				}
				// i advances only for non-empty names.
				++i;
			}
		}
		return description.join("\n");
	}

	/**
	 * The file and checksum lines appear only when there are files.
	 */
	public final void addDescription(final Collection list) {
		list.add("OS: " + osName);
		if (files.length() != 0) {
			list.add("Required file(s): " + files);
			list.add("Checksum: " + checksumsEnabled);
		}
	}

	public final void setState(final TriState2 state) {
		this.state = state;
	}

	private static boolean fileExists(final String name) {
		final File file = toFile(name);
		return file != null && file.exists();
	}

	/**
	 * Returns null when Environment.expand throws LocatedException.
	 */
	private static File toFile(final String name) {
		
		try {
			return new File(Environment.expand(name));
		}
		catch (LocatedException e) {
			return null;
		}
	}

	/**
	 * Returns -1 for a missing or non-regular file; otherwise returns the CRC-64 of the contents,
	 * starting from 0.
	 */
	public static long checksumOf(final File file) {
		return file.exists() && file.isFile() ? Crc64.updateFile(0L, file) : -1L;
	}

	private static boolean allFilesExist(final String[] names) {
		for (int i = 0; i < names.length; ++i) {
			// Empty names are skipped, so "a,,b" needs only a and b.
			if (names[i].length() > 0 && !fileExists(names[i])) {
				return false;
			}
		}
		return true;
	}

	public final boolean hasChecksums() {
		return checksums != null;
	}

	/**
	 * Reads the required "os", an evaluated and trimmed "file" list, the "checksum" flag and an
	 * optional "checksums" list. The flag is forced off when there are no files, and a non-empty
	 * checksums list forces it back on.
	 */
	public void construct(final DocumentParser xml, final Object any, final XmlElement tree) throws LocatedException {
		osName = tree.getRequiredAttribute("os");
		files = xml.evaluate(tree.getAttribute("file", "")).trim();
		checksumsEnabled = tree.getBooleanAttribute("checksum", false);
		if (files.length() == 0) {
			checksumsEnabled = false;
		}
		final String checksumList = tree.getAttribute("checksums", null);
		if (checksumList != null && checksumList.length() > 0) {
			final String[] fileList = files.split(",");
			
			{
				final String[] checksumStrings = checksumList.split(",");
				if (checksumStrings.length != fileList.length) {
					throw new LocatedException("Number of checksums doesn't match number of files");
				}
				checksums = new long[checksumStrings.length];
				checksumsEnabled = true;
				// Checksums are hexadecimal, optionally prefixed with '#'
				for (int i = 0; i < checksums.length; ++i) {
					try {
						if (checksumStrings[i].charAt(0) == '#') {
							// For example, "#ff" and "ff" both parse to 255.
							checksums[i] = Long.parseLong(checksumStrings[i].substring(1), 16);
						}
						else {
							checksums[i] = Long.parseLong(checksumStrings[i], 16);
						}
					}
					catch (NumberFormatException e) {
						throw new LocatedException(e, tree);
					}
				}
			}
		}
	}

	static {
		FileChecksumSet.defaultChecksum = 0L;
	}
}
