package com.alvilia.collect;

import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.builder.command.BuiltinCommand;
import com.alvilia.imogen.builder.command.LineWriter;
import com.alvilia.imogen.utils.Platform;

import java.io.File;
import java.io.IOException;

/**
 * Utility functions for paths and directories.
 */

public final class PathUtils {

    /**
     * The separator this platform does not use, e.g. '\\' when File.separatorChar is '/'.
     */
    private static char otherSeparator = (File.separatorChar == '/') ? '\\' : '/';
    /**
     * Characters that encodePath rewrites as '+' plus two hex digits. '+' is included so that
     * encoded output stays unambiguous.
     */
    private static char[] reservedChars = {
        ' ', '/', ':', ';', '@', '!', '?', '*', '|', '%',
        '"', '\'', '#', '<', '>', '~', '+'
    };
    private static char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7',
                                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    
    static {
    	new CaseInsensitiveComparator();
    }
    
    /**
     * Normalize a path, converting backslashes to slashes and
     * deleting redundant dots.
     */
    public static String normalizePath(final String rawPath) {
        // Backslashes become '/', repeated slashes collapse, and "." and "x/.." segments are
        // removed. A trailing slash is dropped unless the result is "/". Examples: "a//./b/../c/"
        // gives "a/c" and "./a" gives "a". Leading ".." segments are kept.
        final int length = rawPath.length();
        if (length == 0) {
            return rawPath.intern();
        } else if (length == 1) {
            final char data = rawPath.charAt(0);
            if (data == '/') {
                return rawPath;
            } else if (data == '\\') {
                return "/";
            } else {
                return rawPath;
            }
        } else {
            final StringBuilder sb = new StringBuilder(length);
            boolean justAppendedSlash = false;
            for (int i = 0; i < length; i++) {
                char data = rawPath.charAt(i);
                if (data == '\\') {
                    data = '/';
                }
                if (data == '/') {
                    if (!justAppendedSlash) {
                        if (!trimDotSegments(sb)) {
                            sb.append(data);
                        }
                    }
                    justAppendedSlash = true;
                } else {
                    sb.append(data);
                    justAppendedSlash = false;
                }
            }
            // The loop trims only before a slash, so a final "." or ".." segment is handled here.
            if (sb.length() > 1) {
                // Also collapse double dots ending a path..
                trimDotSegments(sb);
                int newLength = sb.length();
                if ((newLength > 0) && (sb.charAt(newLength - 1) == '/')) {
                    sb.setLength(newLength - 1);
                }
            }
            return sb.toString();
        }
 
    }

    /**
     * Collapse a trailing "." or ".." segment; returns true if the
     * following slash must not be appended.
     */
    private static boolean trimDotSegments(final StringBuilder sb) {
        // Called with the text built so far, just before a slash would be appended.
        int sbLength = sb.length();
        if ((sbLength == 1) && (sb.charAt(0) == '.')) {
            sb.setLength(0);
            return true; // nothing left - don't append the slash.
        }

        if (sbLength >= 2) {
            char lastChar = sb.charAt(sbLength - 1);
            if (lastChar == '/') {
                return true;
            } else {
                char secondToLastChar = sb.charAt(sbLength - 2);
                if ((lastChar == '.') && (secondToLastChar == '/')) {
                    sb.setLength(sb.length() - 1);
                    return true;
                } else if (sbLength >= 3) {
                    char thirdToLastChar = sb.charAt(sbLength - 3);
                    if ((lastChar == '.')
                        && (secondToLastChar == '.')
                        && (thirdToLastChar == '/')) {
                        // Collapse one level of path: "XXX/../" to "/"
                        int i = sb.length() - 4;
                        while (i >= 0) {
                            if (sb.charAt(i) == '/') {
                                break;
                            }
                            i--;
                        }
                        // The segment before "/.." is exactly two characters; if it is "..", it
                        // cannot be collapsed. E.g. "../.." keeps both segments.
                        if (i == sbLength - 6) {
                            char nextToLastChar = sb.charAt(i + 1);
                            char lastLastChar = sb.charAt(i + 2);
                            if ((nextToLastChar == '.') 
                                && (lastLastChar == '.')) {
                                // it's really "../../" so it cannot be
                                // collapsed; the slash is appended.
                                return false;
                            }
                        }
                        sb.setLength(i + 1);
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Generate a relative prefix with one "../" for each slash in
     * the path, e.g. 'foo/bar/a.c' gives '../../'.
     */
    public static String relativePrefix(final String path) {
        // Counts every slash, including a trailing one: "foo/" gives "../". A leading "./" is
        // ignored.
        if (path.equals("/")) {
            return "";
        } else if (path.startsWith("./")) {
            return relativePrefix(path.substring(2));
        } else {
            int count = 0;
            for (int i = 0; i < path.length(); i++) {
                if (path.charAt(i) == '/') {
                    count++;
                }
            }
            final StringBuilder sb = new StringBuilder(count * 3);
            for (int i = 0; i < count; i++) {
                sb.append("../");
            }
            return sb.toString();
        }
    }
    
    /**
     * Return a path containing all but the last component of
     * a path, using forward slash as the directory separator
     * and retaining a final slash character.
     * Always returns a terminating slash.
     */
    public static String directoryWithSlash(final String rawPath) {
        String path = rawPath.replace('\\', '/');
        if (path.indexOf('/') == -1) {
            // there is no directory part of the path.
            return "./";
        }
        int posn = path.lastIndexOf('/');
        return path.substring(0, posn + 1); // keep slash
    }
    
    /**
     * Return a directory name or "." if no directory present.
     * Never returns a terminating slash.
     */
    public static String directoryName(final String rawPath) {
        String path = rawPath.replace('\\', '/');
        if (path.indexOf('/') == -1) {
            // there is no directory part of the path.
            return ".";
        }
        int posn = path.lastIndexOf('/');
        // A file directly under the root, e.g. "/x", yields an empty string.
        return path.substring(0, posn); // strip slash
    }
    
    /**
     * Return just the filename part of a path.
     */
    public static String baseName(final String rawName) {
        String ret;
        // Replaces only when a backslash is present, so most inputs are returned as the same
        // string.
        if (rawName.indexOf('\\') >= 0) {
            ret = rawName.replace('\\', '/');
        } else {
            ret = rawName;
        }
        if (ret.indexOf('/') == -1) {
            // there is no directory part of the path.
            return ret;
        }
        int posn = ret.lastIndexOf('/');
        return ret.substring(posn + 1); // strip slash
   }

    /**
     * Resolve a relative path against a start path.
     */
    public static String resolvePath(final String startPath, final String relativePath) {
        if (relativePath.length() == 0) {
            return startPath;
        } else if (isRelative(relativePath)) {
            // Joined with the platform separator, then normalized, so the result always uses '/'.
            return normalizePath(startPath + File.separator + relativePath);
        } else {
            String result = relativePath;
            if (Platform.isWindows()) {
                // On windows, we cannot just append/return /path or \path as we
                // will lose the drive letter from the starting path.
                if ((relativePath.charAt(0) == '/') 
                    || (relativePath.charAt(0) == '\\')) {
                    // Keeps the first two characters of startPath, e.g. "C:\\work" with "/lib"
                    // gives "C:/lib". startPath must be at least two characters long.
                    result = startPath.substring(0, 2) + relativePath;
                }
            }
            return result;
        }

    }

    /**
     * Return a subsection of a file path representing the
     * extension for the file or empty string if none.
     * e.g. the file extension for "foo/bar.c" is "c"
     * e.g. the file extension for "foo" is ""
     */
    public static String extensionOf(final String path) {
        final int slashPos = Math.max(path.lastIndexOf('/'),
                                      path.lastIndexOf('\\'));
        // A dot before the last separator does not count: "a.b/c" gives "". Only the text after
        // the last dot is returned: "x.tar.gz" gives "gz".
        final int posn = path.lastIndexOf('.');
        if (posn <= slashPos) {
            return "";
        } else {
            return path.substring(posn + 1);
        }
    }

    /**
     * Generate a relative path that will navigate from path 'from'
     * to path 'to'. Both parameters must be paths to directories,
     * relative to a common starting point if not already absolute.
     * i.e. ../../../foo/bar/a.c would navigate up three levels and
     * then down 'foo/bar' again.
     */

    public static String relativeTo(final String to, final String from) {

        String newFrom = from;
        if (newFrom.startsWith("./")) {
            newFrom = newFrom.substring(2);
        }
        // to must be non-empty here. from needs a trailing slash to be counted as a directory,
        // e.g. to "src/a/b", from "src/c/" gives "../a/b".
        if (newFrom.length() == 0) {
            return to;
        } else if (to.charAt(0) == '/') {
            // the path is absolute to start with - just return it.
            return to;
        } else {
            int i = 0;
            final int maxsize = Math.min(to.length(), newFrom.length());
            // Off Unix, the common prefix is matched case-insensitively.
            if (Platform.isUnix()) {
                while (i < maxsize) {
                    if (to.charAt(i) != newFrom.charAt(i)) {
                        break;
                    }
                    i++;
                }
            } else {
                while (i < maxsize) {
                    if (Character.toLowerCase(to.charAt(i)) 
                            != Character.toLowerCase(newFrom.charAt(i))) {
                        break;
                    }
                    i++;
                }
            }
            // Backs up to the last slash inside the common prefix, or -1 if there is none, so that
            // whole segments are compared.
            int posn = Math.min(to.lastIndexOf("/", i),
                                 newFrom.lastIndexOf("/", i));
            String suffix = newFrom.substring(posn + 1);
            String result;
            if (suffix.length() > 0) {
                String prefix = relativePrefix(suffix);
                result = prefix + to.substring(posn + 1);
            } else {
                result = to.substring(posn + 1);
            }
            return result;
        }
    }

    /**
     * Delete a directory and all its contents.
     * Return true if successful, otherwise false.
     */
    public static boolean deleteRecursively(final File dirName) {

        // listFiles returns null for a plain file or on error; then only dirName itself is
        // deleted. The first failure stops the walk and leaves the rest in place.
        final File[] files = dirName.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    if (!deleteRecursively(files[i])) {
                        return false;
                    }
                } else {
                    if (!files[i].delete()) {
                        return false;
                    }
                }
            }
        }
        return dirName.delete();
    }

    /**
     * "C:/x" and "C:\\x" are absolute. "C:x" and any path shorter than 3 characters without a
     * leading separator count as relative.
     */
    public static boolean isRelative(String path) {
        if (path.length() == 0) {
            // an empty path is relative to wherever we are.
            return true;
        } else if (path.charAt(0) == '/') {
            return false;
        } else if (path.charAt(0) == '\\') {
            return false;
        } else if (path.length() < 3) {
            return true;
        } else if ((path.charAt(1) == ':') 
                    && ((path.charAt(2) == '\\') || (path.charAt(2) == '/'))) {
            // Starts with a drive letter and a colon and a slash or backslash.
            return false;
        } else {
            return true;
        }
    }

    /**
     * Serializes callers of this method. ensureDirectory throws whenever mkdirs returns false
     * after the exists check.
     */
    public static synchronized void createDirectories(final String path) {
        ensureDirectory(path);
    }

    /**
     * Ensure that a directory exists, creating it and its parents
     * if needed.
     */
    public static void ensureDirectory(final String path) {
        final File file = new File(path);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                final IOException ex = new IOException(
                    "Couldn't create directory '" + file + "'");
                // sneakyThrow never returns; the throw statement is there only to satisfy the
                // compiler.
                throw sneakyThrow(ex);
            }
        }
    }

    /**
     * Create a new path, the same as the input path, but with
     * the file extension removed from the end.
     */
    public static String stripExtension(final String path) {
        // Searches the whole path, not just the file name, so "a.b/c" gives "a".
        final int posn = path.lastIndexOf('.');
        if (posn != -1) {
            return path.substring(0, posn);
        } else {
            return path;
        }
    }

    /**
     * Create a new path, the same as the input path, but with
     * the file extension removed from the end and with any
     * leading directory prefixes stripped out.
     */
    public static String baseNameWithoutExtension(final String path) {
        final String name = baseName(path);
        // Cuts at the first dot, so "x.tar.gz" gives "x", unlike extensionOf, which uses the last
        // dot.
        final int posn = name.indexOf('.');
        if (posn != -1) {
            return name.substring(0, posn);
        } else {
            return name;
        }
    }

    /**
     * Each reserved character becomes '+' and its code in two lowercase hex digits: ' ' gives
     * "+20". A backslash is first turned into '/' and so gives "+2f".
     */
    public static String encodePath(final String rawPath) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rawPath.length(); i++) {
            char aChar = rawPath.charAt(i);
            if (aChar == '\\') {
                aChar = '/';
            }
            for (int j = 0; j < reservedChars.length; j++) {
                if (reservedChars[j] == aChar) {
                    sb.append('+');  // The encode char is +
                    sb.append(hexDigits[(aChar & 0xf0) >> 4]);
                    sb.append(hexDigits[aChar & 0x0f]);
                    // Zero marks the character as already written.
                    aChar = 0;
                    break;
                }
            }
            if (aChar != 0) {
                sb.append(aChar);
            }
        }
        return sb.toString();
    }

    /**
     * Stops at the first non-zero result from copyFile and returns it. The result is 0 when
     * everything copies or the directory is empty.
     */
    public static int copyDirectory(final File from, final File into, final LineWriter log) {

        int result = 0;
        final File[] dirContents = from.listFiles();
        if (dirContents == null) {
            return result;
        }
        for (File contentsEntry : dirContents) {
            final File newFile =  new File(into, contentsEntry.getName());
            if (contentsEntry.isDirectory()) {
                createDirectories(newFile.getAbsolutePath());
                result = copyDirectory(contentsEntry, newFile, log);
            } else {
                String message = "Copying " + contentsEntry.getAbsolutePath()
                    + " to " + newFile.getAbsolutePath();

                Logger2.getInstance().verbose(message);
                result = BuiltinCommand.copyFile(contentsEntry, newFile, log);
            }
            if (result != 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Ensure that all separators in the path are the OS specific
     * separator (either / or \) rather than the other (\ or /).
     * It returns a path that has separators suitable for display
     * to human users.
     */
    public static String toNativeSeparators(final String path) {
        // E.g. on Windows "a/b" becomes "a\\b". Input without the other separator is returned
        // unchanged.
        if (path.indexOf(otherSeparator) >= 0) {
            return path.replace(otherSeparator, File.separatorChar);
        } else {
            return path;
        }
    }

    /**
     * "$\\" becomes baseDir with backslashes, and "$/" becomes baseDir as given. E.g. "$\\bin"
     * with baseDir "c:/x" gives "c:\\x\\bin".
     */
    public static String substitutePlaceholders(final String path, final String baseDir) {
        String result = path;
        if (path.contains("$\\")) {
            result = path.replace(
                "$\\",
                baseDir.replace('/', '\\'));
        }
        if (result.contains("$/")) {
            result = result.replace(
                "$/",
                baseDir);
        }
        return result;
    }

    public static String stripDriveLetter(final String path) {
        String result = path;
        // Keeps the text from the character before the first colon onward, e.g. "/C:/x" gives
        // "C:/x". Input with no colon, or a colon at position 0, is returned unchanged.
        final int posn = path.indexOf(":");
        if (posn > 0) {
            result = path.substring(posn - 1);
        } else {
            result = path;
        }
        return result;
    }

    /** Throws a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so a checked exception propagates without being
        // declared.
        throw (T) thrown;
    }
}
