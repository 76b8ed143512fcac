/*
 * Maps paths on drives created with subst.exe back to their underlying directories before handing
 * them to StorageDirectories to locate metadata files. The subst table is built lazily on the
 * first getMetadataFile call by running subst.exe and parsing its output, then kept for the life
 * of the object.
 */
package com.alvilia.imogen.utils.arch.win32;

import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.exec.Environment;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.utils.StorageDirectories;
import com.alvilia.imogen.utils.arch.base.Platform;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.util.SortedArrayMap;
import com.alvilia.util.XmlLineList;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SubstFileSystem extends StorageDirectories {
	private SortedArrayMap substMap = null;
	/**
	 * Matches subst output lines such as "Z:\: => C:\Work": group 1 is the drive "Z:", group 2 the
	 * target; a target containing whitespace does not match and is skipped.
	 */
	private static final Pattern substPattern = Pattern.compile("^\\s*([a-zA-Z]\\:)\\\\?\\:?\\s*=>\\s*(\\S+)\\s*$");

	public SubstFileSystem(Platform hostPlatform, Native nativeLib) {
		super(hostPlatform);
		try {
			// This is the underlying win32 directory, not substituted
			if (nativeLib != null) {
				final String volDir = nativeLib.getFolderPath(35);// CSIDL_COMMON_APPDATA
				new File(volDir + "\\Imogen");
			} else {
				new File(Environment.expand("%(ALLUSERSPROFILE)\\Imogen"));
			}
		} catch (LocatedException exception) {
			// Failures from the native or environment lookups are rethrown unchecked as
			// BuildException.
			throw new BuildException(exception);
		}
	}

	private void loadSubstTable() {
		XmlLineList substStr;
		try {
			final String sysDir;
			if (com.alvilia.imogen.utils.Platform.getNativeLibrary() != null) {
				sysDir = Win32API.getSystemDirectory();
			} else {
				sysDir = Environment.expand("%(WINDIR)\\system32");
			}

			substStr = com.alvilia.imogen.utils.Platform.execute(sysDir + "\\subst.exe", "");
		} catch (LocatedException exception) {
			throw new BuildException(exception);
		}

		// The map is created even when subst.exe cannot run, so a failed launch leaves an empty
		// table that is not reloaded.
		substMap = new SortedArrayMap();
		if (substStr != null) {
			for (final String substLine : (java.util.List<String>) substStr) {
				final Matcher matcher = substPattern.matcher(substLine);
				if (matcher.find())
					substMap.insertEntry(matcher.group(1), matcher.group(2));
			}
		} else {
			Logger2.getInstance().warn("Failed to launch 'subst.exe'");
		}
	}

	@Override
	public final File getMetadataFile(String path) {
		try {
			path = new File(path).getCanonicalPath();
		} catch (IOException exception) {
			// Fall back to the absolute path
			path = new File(path).getAbsolutePath();
		}

		// Load the subst table lazily
		if (substMap == null)
			loadSubstTable();

		// Substitutes the drive prefix: with Z: mapped to C:\Work, "Z:\proj\a.c" becomes
		// "C:\Work\proj\a.c".
		final String newDir = (String) substMap.lookup(path.substring(0, 2));
		if (newDir != null)
			path = newDir + path.substring(2);

		return super.getMetadataFile(path);
	}
}
