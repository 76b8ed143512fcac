/*
 * Maps a remote workspace path onto a local directory. On Windows it binds the configured drive
 * letter to the local directory with subst.exe and reuses the remote path under that drive. On
 * Linux and Mac it rewrites the path under a fixed /tmp prefix and rejects results that resolve
 * outside that prefix. unmapDrive releases the Windows mapping at the end of a session; on other
 * platforms it does nothing.
 */
package com.alvilia.imogen.slave;

import com.alvilia.collect.PathUtils;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.exceptions.WrappedBuildException;
import com.alvilia.imogen.io.StreamUtils;
import com.alvilia.imogen.macro.MacroExpander;
import com.alvilia.imogen.utils.Platform;

import java.io.File;
import java.io.IOException;

public class DriveMapper {
	static {
        org.apache.log4j.h.a(DriveMapper.class);

        if (Platform.isWindows()) {
            try {
                substExe = MacroExpander.expand("%(SystemRoot)\\system32\\subst.exe");
            }
            catch (LocatedException e) {
                throw new WrappedBuildException(e);
            }
        }
		else { // If unix, then we don't need it
			substExe = null;
		}
	}

	// Maps the remote workspace path to a local directory and returns the local path.
    public static String mapWorkspace(String directory, String filename, Options options) throws IOException {
		String result;
		result = null;

        if (Platform.isWindows()) {
            PathUtils.createDirectories(directory);

			int ret;
			String arg;
			
			// Drops the first three characters of the remote path, e.g. remote C:\ws\a with drive
			// X gives X:\ws\a.
			result = options.getMapDrive() + ":\\" + filename.substring(3);
			arg = options.getMapDrive() + ":";

			// Any non-zero exit from subst is turned into an IOException, and nothing else is
			// created.
			ret = StreamUtils.runProcess(System.out, substExe, arg, directory);

            if (ret != 0) {
				throw new IOException("Failed to map " + arg);
			}

            PathUtils.createDirectories(result);
		}
		else if (Platform.isLinux() || Platform.isMac()) {
			String prefix = "/tmp/I/";

			// Paths shorter than 7 characters are refused. A path of exactly 7 characters, or one
			// whose seventh character is a separator, switches to the prefix /tmp/Im/. For
			// example, /data/ab/src has 'a' as its seventh character, so it keeps /tmp/I/ and
			// gives /tmp/I/b/src; /data/x has length 7, so it gives /tmp/Im/ with nothing after
			// it.
			if (filename.length() < prefix.length()) {
				throw new IOException("Illegal path size for UNIX");
			}

			if ((filename.length() == 7) ||
				(filename.charAt(6) == '\\') ||
				(filename.charAt(6) == '/'))
			{
				prefix = "/tmp/Im/";
			}

			String temp;
			// Math.min keeps substring in range when a 7-character path meets the 8-character
			// prefix.
			temp = filename.substring(Math.min(prefix.length(), filename.length()));
			temp = temp.replace('\\', '/');

			result = prefix + temp;

			String base = new File(prefix).getCanonicalPath();
			String target = new File(result).getCanonicalPath();

			// The canonical comparison rejects a result that climbs out of the prefix, for example
			// through .. segments.
			if (!target.equals(base) && !target.startsWith(base + File.separator)) {
				throw new IOException("Illegal path for UNIX: " + filename);
			}

            PathUtils.createDirectories(result);
		}

		// On platforms other than Windows, Linux and Mac the result stays null.
		return result;
	}

	public static void unmapDrive(String drive) throws IOException {
        if (Platform.isWindows()) {
			File fd;
			fd = new File(drive + ":\\");

			String arg;

			// The drive is unmapped only when its root exists; otherwise the call does nothing.
			if (fd.exists()) {
				arg = drive + ":";

				int ret;
				ret = StreamUtils.runProcess(System.out, substExe, arg, "/D");

				if (ret != 0) {
					throw new IOException("Failed to unmap " + arg);
				}
			}
		}
	}

    private static String substExe;
}
