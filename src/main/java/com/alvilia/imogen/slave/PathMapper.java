/*
 * Maps an incoming path onto a local directory. On Windows the first three characters are replaced
 * by the configured map drive; on SunOS and macOS the first seven characters are replaced by a
 * /tmp prefix and backslashes become slashes. The mapped path is normalized and checked to stay
 * inside its base, and then the directory is ensured. Any IOException is rethrown unchecked
 * through rethrow.
 */
package com.alvilia.imogen.slave;

import com.alvilia.imogen.utils.Platform;
import com.alvilia.util.FileUtil;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class PathMapper
{
    private static org.apache.log4j.Logger log = org.apache.log4j.Logger
            .getLogger(PathMapper.class);

    public static String mapPath(String path, Options options)
    {
        try
        {
            String mapped = null;
            if (Platform.isWin32())
            {
                mapped = mapToWin32(path, options);
                checkWithinBase(mapped, options.getMapDrive() + ":\\");
            }
            else if (Platform.isSunOS() || Platform.isOsx())
            {
                // The shortest accepted path is seven characters, the length of this prefix, so
                // the charAt(6) and substring(7) calls below stay in range.
                String prefix = "/tmp/I/";
                if (path.length() < prefix.length())
                {
                    throw new IOException("Illegal path size for UNIX");
                }
                // The seven-character /tmp/Im/ prefix is chosen when nothing follows the first
                // seven characters or the seventh is a separator; e.g. "abcdef/x" has '/' at index
                // 6 and maps to "/tmp/Im/" + "x" = "/tmp/Im/x".
                if (path.length() == 7 || path.charAt(6) == '\\' || path.charAt(6) == '/')
                {
                    prefix = "/tmp/Im/";
                }
                mapped = prefix + path.substring(7).replace('\\', '/');
                checkWithinBase(mapped, prefix);
            }
            FileUtil.ensureDirectory(mapped);
            return mapped;
        }
        catch (IOException ex)
        {
            // rethrow always throws, so this throw statement only gives the catch block a
            // terminating statement.
            throw rethrow(ex);
        }
    }

    /* Rethrows a checked exception without having to declare it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T)thrown;
    }

    private static void checkWithinBase(String mapped, String base) throws IOException
    {
        // Both sides are normalized and compared element by element, so "/tmp/I/../x" normalizes
        // to "/tmp/x" and fails the test.
        Path basePath = Paths.get(base).normalize();
        if (!Paths.get(mapped).normalize().startsWith(basePath))
        {
            throw new IOException("Path " + mapped + " is outside " + base);
        }
    }

    private static String mapToWin32(String path, Options options) throws IOException
    {
        // Example: "C:\dir" with map drive Z becomes "Z:\" + "dir" = "Z:\dir".
        return options.getMapDrive() + ":\\" + path.substring(3);
    }
}
