/*
 * Describes a requirement that this machine run a given OS ("*" for any) and hold a
 * comma-separated list of files, optionally pinned by CRC-64 checksums. It is filled from
 * build-file XML by construct (hex checksums), from a StringMap (decimal checksums) or directly,
 * and toProperties writes the decimal form back. checksumsMatch tests OS, existence and stored
 * checksums once and caches the answer in osState. getChecksum folds per-file checksums into one
 * value, and getErrorMessage explains a mismatch. Equality, hashing and ordering depend only on
 * the files string.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.exec.Environment;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.utils.Crc64;
import com.alvilia.imogen.utils.Platform;
import com.alvilia.imogen.utils.StringMap;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.util.Formats;
import com.alvilia.util.XmlLineList;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * Represents a file requirement, as specified in a build file: an OS and a
 * list of files, optionally with their checksums.
 */
public class FileRequirement implements Constructible, Comparable
{
	private String os;

	/**
	 * Comma-separated paths; environment references are expanded whenever a file is resolved.
	 */
	private String files;

	/**
	 * Whether checksums are carried; an explicit checksum list in construct also turns it on.
	 */
	private boolean hasChecksums;

	/**
	 * Expected per-file checksums in file order; null means they are taken from disk when needed.
	 */
	private long[] checksums;

	/**
	 * Cached result of checksumsMatch; Unknown until first asked, and settable through setOsState.
	 */
	private transient TriState2 osState = TriState2.Unknown;

	/**
	 * Combined checksum, computed once by getChecksum.
	 */
	private transient Long checksumCache;

	private static Long zeroChecksum = 0L;

	public FileRequirement()
	{
	}

	public FileRequirement(final String os, final String files,
			final boolean hasChecksums)
	{
		this();
		this.os = os;
		this.files = files;
		this.hasChecksums = hasChecksums;
	}

	/**
	 * Property checksums are decimal; a count mismatch, such as files "a,b" with checksums
	 * "1,2,3", throws IOException unchecked.
	 */
	public FileRequirement(StringMap attrs)
	{
		this((String) attrs.get("os"), (String) attrs.get("files"),
				attrs.get("checksums") != null);
		if (hasChecksums)
		{
			String[] stringSums = ((String) attrs.get("checksums")).split(",");
			checksums = new long[stringSums.length];

			if (checksums.length != files.split(",").length)
				throw sneakyThrow(new IOException("Number of files did not match number of checksums in build request"));

			for (int i = 0; i < checksums.length; i++)
				checksums[i] = Long.parseLong(stringSums[i]);
		}
	}

	/**
	 * Missing files and directories give -1 through checksumOf rather than failing.
	 */
	private static long[] computeChecksums(final String[] files)
	{
		long[] checksums = new long[files.length];
		for (int i = 0; i < files.length; i++)
			checksums[i] = checksumOf(resolveFile(files[i]));
		return checksums;
	}

	private String[] getFileNames()
	{
		return files.split(",");
	}

	/**
	 * Without stored checksums the values are read from disk now; {5, 7} is written as "5,7".
	 */
	public final StringMap toProperties()
	{
		StringMap result = new StringMap();
		result.put("os", os);
		result.put("files", files);
		if (hasChecksums)
		{
			StringBuilder checksumText = new StringBuilder();
			long[] baseChecksums = checksums != null
				? checksums
				: computeChecksums(getFileNames());
			
			for (long crc : baseChecksums)
			{
				if (checksumText.length() != 0)
					checksumText.append(',');
				checksumText.append(crc);
			}
			result.put("checksums", checksumText.toString());
		}
		return result;
	}

	public final boolean hasChecksumFlag()
	{
		return hasChecksums;
	}

	public final boolean filesExist()
	{
		return allFilesExist(files.split(","));
	}

	/**
	 * The first checksum seeds the CRC and each later one is folded in, so {a, b, c} gives
	 * updateCrc(updateCrc(a, b), c). Without stored values the files on disk must first pass
	 * checksumsMatch, or BuildException is thrown. No checksum flag gives 0.
	 */
	public final long getChecksum()
	{
		if (checksumCache == null)
		{
			if (hasChecksums)
			{
				if (checksums != null)
				{
					long result = checksums[0];
					for (int i = 1; i < checksums.length; i++)
						result = Crc64.updateCrc(result, checksums[i]);
					checksumCache = result;
				} else  //from disk
				{
					if (!checksumsMatch())
						throw new BuildException(getErrorMessage());
					final String[] fileNames = getFileNames();
					if (fileNames.length > 0)
					{
						long result = checksumOf(resolveFile(fileNames[0])); // FIXME: normalize file path names
						for (int i = 1; i < fileNames.length; ++i)
							result = Crc64.updateCrc(result,
									checksumOf(resolveFile(fileNames[i])));
						checksumCache = result;
					} else
						checksumCache = zeroChecksum;
				}
			} else
				checksumCache = zeroChecksum;
		}
		return checksumCache.longValue();
	}

	public final String getFiles()
	{
		return files;
	}

	public final String getOs()
	{
		return os;
	}

	public final int compareByFiles(FileRequirement otherFile)
	{
		return files.compareTo(otherFile.files);
	}

	public boolean equals(Object obj)
	{
		if ((obj != null) && (obj instanceof FileRequirement))
		{
			FileRequirement other = (FileRequirement) obj;
			if (compareByFiles(other) == 0)
				return true;
		}
		return false;
	}

	public int hashCode()
	{
		return files.hashCode();
	}

	public final boolean checksumsMatch()
	{
		// The OS, existence and checksum test runs once; later calls return the cached state.
		if (osState == TriState2.Unknown)
		{
			if (os.equals("*")
					|| Platform.getPlatformName().equalsIgnoreCase(os))
			{
				osState = TriState2.True;
				final String[] files = this.files.split(",");
				if (files.length > 0)
				{
					// Empty names are skipped, so only listed files must exist; without stored
					// checksums existence alone decides the match.
					if (allFilesExist(files))
					{
						if (checksums != null)
						{
							final long[] currentChecksums
								= computeChecksums(files);
							if (currentChecksums.length != checksums.length)
								throw new BuildException("Checksum lengths differed");
							for (int i = 0; i < checksums.length; ++i)
							{
								if (checksums[i] != currentChecksums[i])
								{
									osState = TriState2.False;
									break;
								}
							}
						}
					} else
						osState = TriState2.False;
				}
			} else
				osState = TriState2.False; // Wrong OS means checksums don't
											// match
		}
		return osState == TriState2.True;
	}

	/**
	 * fileIndex advances only for non-empty names, so it pairs the k-th non-empty name with
	 * checksums[k]; expansion failures become message lines, and all lines are joined with commas.
	 */
	public final String getErrorMessage()
	{
		XmlLineList result = new XmlLineList();

		if (!os.equals("*")
				&& !os.equalsIgnoreCase(Platform.getPlatformName()))
		{
			result.add("This machine's OS is " + Platform.getPlatformName()
					+ ", not " + os);
		}

		int fileIndex = 0;
		for (String fileName : getFileNames())
		{
			if (fileName.length() > 0)
			{
				try
				{
					final String expandedFileName = Environment.expand(fileName);
					if (!fileExists(expandedFileName))
					{
						result.add("The file '" + expandedFileName
								+ "' does not exist");
					} else if (checksums != null)
					{
						long newCheckSum = checksums[fileIndex];
						final File file = resolveFile(expandedFileName);
						if ((file == null)
								|| !file.exists()
								|| (checksumOf(file) != newCheckSum))
						{
							result.add("The checksum for '" + expandedFileName
									+ "' does not match");
						}
					}
				} catch (LocatedException e)
				{
					result.add(e.getMessage());
				}
				++fileIndex;
			}
		}
		return Formats.joinCommaSeparated(result);
	}

	public final void describe(Collection outCollection)
	{
		outCollection.add("OS: " + os);
		if (files.length() != 0)
		{
			outCollection.add("Required file(s): " + files);
			outCollection.add("Checksum: " + hasChecksums);
		}
	}

	public final void setOsState(TriState2 osState)
	{
		this.osState = osState;
	}

	/**
	 * os is required and file defaults to "", and a checksum flag with no files is dropped.
	 * Explicit checksums are hex with an optional '#', so "#ff" and "ff" both give 255; their
	 * count must match the files, and they force hasChecksums on.
	 */
	public void construct(DocumentParser parser, Object currentClass,
			XmlElement element) throws LocatedException
	{
		this.os = parser.resolveValue((String) null, element.getRequiredAttribute("os"));
		this.files = parser.resolveValue((String) null,
				element.getAttribute("file", "")).trim();

		hasChecksums = element.getBooleanAttribute("checksum", false);
		if (files.length() == 0)
			hasChecksums = false;

		String checksumList;
		if ((checksumList = element.getAttribute("checksums",
				(String) null)) != null && checksumList.length() > 0)
		{
			final String[] checksumStrings = checksumList.split(",");
			if (checksumStrings.length != files.split(",").length)
				throw new LocatedException("Number of checksums doesn't match number of files");
			checksums = new long[checksumStrings.length];
			hasChecksums = true;
			for (int i = 0; i < checksums.length; ++i)
			{
				try
				{
					if (checksumStrings[i].charAt(0) == '#')
						checksums[i] = Long.parseLong(
								checksumStrings[i].substring(1), 16);
					else
						checksums[i] = Long.parseLong(checksumStrings[i], 16);
				} catch (NumberFormatException e)
				{
					throw new LocatedException(e, element);
				}
			}
		}
	}

	private static boolean fileExists(String resolvedFileName)
	{
		File file;
		return (file = resolveFile(resolvedFileName)) != null && file.exists();
	}

	/**
	 * Returns null when expansion fails, which fileExists treats as a missing file.
	 */
	private static File resolveFile(String filePath)
	{
		try
		{
			return new File(Environment.expand(filePath));
		} catch (LocatedException e)
		{
			return null;
		}
	}

	public static long checksumOf(File file)
	{
		// Gives -1 for a missing path or a directory, so such files never match a real stored
		// checksum.
		return (file.exists() && file.isFile())
			? Crc64.checksumFile(0, file)
			: -1;
	}

	private static boolean allFilesExist(String[] files)
	{
		for (int i = 0; i < files.length; ++i)
		{
			// Empty entries such as the middle one in "a,,b" are ignored.
			if (files[i].length() > 0 && !fileExists(files[i]))
				return false;
		}
		return true;
	}

	public final boolean hasComputedChecksums()
	{
		return checksums != null;
	}

	public int compareTo(Object obj)
	{
		return compareByFiles((FileRequirement) obj);
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable thrown) throws T
	{
		// Type inference makes T RuntimeException at the call site, so the checked IOException
		// escapes the constructor undeclared.
		throw (T) thrown;
	}
}
