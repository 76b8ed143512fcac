/*
 * Manipulates path strings and performs a few file-system operations. Most helpers treat '\' as
 * '/' and work on plain strings without touching disk: normalize folds separators, '.' and '..'
 * through normalizeSegment, resolve joins a start path with a relative one via isRelative and
 * normalize, and relativePath builds a '../' route through parentPrefix. The disk helpers
 * createDirectory, deleteRecursively and copyDirectory report failure by return value or by
 * rethrowing the caught throwable unchecked. The separator and escape tables used by
 * toNativeSeparators and encodeName are filled once in the static initializer.
 */
package com.alvilia.util;

import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.builder.command.BuiltinCommand;
import com.alvilia.imogen.builder.command.LineWriter;
import com.alvilia.imogen.utils.Platform;

import java.io.File;
import java.io.IOException;

public final class FileUtil {

    /**
     * Returns a '/'-separated path with runs of separators collapsed, '.' segments dropped and
     * 'x/..' pairs folded, e.g. "a\b//./c/../d/" becomes "a/b/d".
     */
    public static String normalize(final String s) {
        final int length;
        if ((length = s.length()) == 0) {
            return s.intern();
        }
        // A one-character path skips the loop, so a lone '\' becomes "/" and any other character
        // comes back unchanged.
        if (length == 1) {
            final char c;
            if ((c = s.charAt(0)) == '/') {
                return s;
            }
            if (c == '\\') {
                return "/";
            }
            return s;
        }
        else {
            final StringBuilder sb = new StringBuilder(length);
            // Tracks whether the last input character was a separator, so a run like "//" or "/\"
            // yields at most one slash.
            boolean justAppendedSlash = false;
            for (int i = 0; i < length; ++i) {
                char c;
                if ((c = s.charAt(i)) == '\\') {
                    c = '/';
                }
                if (c == '/') {
                    if (!justAppendedSlash) {
                        // normalizeSegment returns true when it has already absorbed this
                        // separator, by dropping a '.' or '..' segment or because the buffer
                        // already ends in '/', so the slash is appended only on false.
                        if (!normalizeSegment(sb)) {
                            sb.append(c);
                        }
                    }
                    justAppendedSlash = true;
                }
                else {
                    justAppendedSlash = false;
                    sb.append(c);
                }
            }
            // The last segment has no slash after it, so it is folded here and a trailing '/' is
            // then cut, e.g. "a/." becomes "a/" then "a". A one-character result such as "/" from
            // "//" skips this and keeps its slash.
            if (sb.length() > 1) {
                normalizeSegment(sb);
                final int newLength;
                if ((newLength = sb.length()) > 0 && sb.charAt(newLength - 1) == '/') {
                    sb.setLength(newLength - 1);
                }
            }
            return sb.toString();
        }
    }

    /**
     * Inspects the segment just built at the end of the buffer: a lone "." clears the buffer, a
     * trailing "/." loses its dot, and a trailing "/.." is cut back to just after the previous
     * slash, e.g. "a/b/.." becomes "a/".
     */
    private static boolean normalizeSegment(final StringBuilder sb) {
        final int length;
        if ((length = sb.length()) == 1 && sb.charAt(0) == '.') {
            sb.setLength(0);
            return true;
        }
        if (length >= 2) {
            final char lastChar;
            if ((lastChar = sb.charAt(length - 1)) == '/') {
                return true;
            }
            final char secondToLastChar = sb.charAt(length - 2);
            if (lastChar == '.' && secondToLastChar == '/') {
                sb.setLength(sb.length() - 1);
                return true;
            }
            if (length >= 3) {
                final char thirdToLastChar = sb.charAt(length - 3);
                if (lastChar == '.' && secondToLastChar == '.' && thirdToLastChar == '/') {
                    int n;
                    // Scans left from before "/.." for the slash that opens the preceding segment;
                    // n ends at -1 when there is none.
                    for (n = sb.length() - 4; n >= 0 && sb.charAt(n) != '/'; --n) {
                    }
                    // Here the preceding segment is itself ".." (n sits exactly three characters
                    // before "/.."), so nothing is folded and false lets the slash be appended,
                    // e.g. "../.." is kept.
                    if (n == length - 6 && sb.charAt(n + 1) == '.' && sb.charAt(n + 2) == '.') {
                        return false;
                    }
                    sb.setLength(n + 1);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gives one "../" per '/' in the path, e.g. "a/b/" gives "../../"; a leading "./" is skipped
     * first and a bare "/" gives "". relativePath passes a suffix of a '/'-terminated directory,
     * so the count equals that suffix's depth.
     */
    public static String parentPrefix(final String s) {
        String prefix;
        if (s.equals("/")) {
            prefix = "";
        }
        else if (s.startsWith("./")) {
            prefix = parentPrefix(s.substring(2));
        }
        else {
            int count = 0;
            for (int i = 0; i < s.length(); ++i) {
                if (s.charAt(i) == '/') {
                    ++count;
                }
            }
            final StringBuilder sb = new StringBuilder(count * 3);
            for (int j = 0; j < count; ++j) {
                sb.append("../");
            }
            prefix = sb.toString();
        }
        return prefix;
    }

    /**
     * Keeps everything up to and including the last separator, e.g. "src\a\B.java" gives "src/a/";
     * a bare name gives "./".
     */
    public static String directoryWithSlash(String s) {
        s = s.replace('\\', '/');
        if (s.indexOf('/') == -1) {
            s = "./";
        }
        else {
            s = s.substring(0, s.lastIndexOf('/') + 1);
        }
        return s;
    }

    /**
     * Like directoryWithSlash without the final slash; a bare name gives ".".
     */
    public static String directoryName(String s) {
        s = s.replace('\\', '/');
        if (s.indexOf('/') == -1) {
            s = ".";
        }
        else {
            s = s.substring(0, s.lastIndexOf('/'));
        }
        return s;
    }

    public static String baseName(String s) {
        if (s.indexOf('\\') >= 0) {
            s = s.replace('\\', '/');
        }
        if (s.indexOf('/') == -1) {
            return s;
        }
        s = s.substring(s.lastIndexOf('/') + 1);
        return s;
    }

    /**
     * An absolute relativePath replaces startPath, but on Windows a root-relative one like "\x"
     * takes the first two characters of startPath, e.g. "C:" from "C:\build", giving "C:\x"; a
     * relative one is joined with File.separator and normalized to '/' separators.
     */
    public static String resolve(final String startPath, final String relativePath) {
        if (relativePath.length() == 0) {
            return startPath;
        }
        String result;
        if (!isRelative(relativePath)) {
            result = relativePath;
            if (Platform.isWin32() && (relativePath.charAt(0) == '/' || relativePath.charAt(0) == '\\')) {
                result = String.valueOf(startPath.substring(0, 2)) + relativePath;
            }
        }
        else {
            result = normalize(String.valueOf(startPath) + File.separator + relativePath);
        }
        return result;
    }

    /**
     * A dot counts only after the last separator, so "dir.d/file" gives "" and "a.tar.gz" gives
     * "gz"; with no dot both indexes are -1 and the result is "".
     */
    public static String extension(final String s) {
        final int lastIndex;
        if ((lastIndex = s.lastIndexOf('.')) <= Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\'))) {
            return "";
        }
        return s.substring(lastIndex + 1);
    }

    public static String relativePath(final String path, final String directory) {
        if (directory.charAt(directory.length() - 1) != '/') {
            throw new IllegalArgumentException("Directory " + directory + " should be / terminated");
        }
        String base = directory;
        if (directory.startsWith("./")) {
            base = directory.substring(2);
        }
        if (base.length() == 0) {
            return path;
        }
        if (path.charAt(0) == '/') {
            return path;
        }
        int i;
        final int min = Math.min(path.length(), base.length());
        for (i = 0; i < min; ++i) {
            // Characters match exactly when Platform.isNativeSupported() is true and ignoring case
            // otherwise.
            if (Platform.isNativeSupported()) {
                if (path.charAt(i) != base.charAt(i)) {
                    break;
                }
            }
            else if (Character.toLowerCase(path.charAt(i)) != Character.toLowerCase(base.charAt(i))) {
                break;
            }
        }
        // Backs up to the last '/' at or before the first mismatch in both strings, so only whole
        // shared directories count; e.g. path "src/a/x.java" and directory "src/b/" differ at
        // index 4, slash is 3, rest is "b/", and the result is "../a/x.java".
        final int slash = Math.min(path.lastIndexOf("/", i), base.lastIndexOf("/", i));
        final String rest;
        if ((rest = base.substring(slash + 1)).length() > 0) {
            return String.valueOf(parentPrefix(rest)) + path.substring(slash + 1);
        }
        return path.substring(slash + 1);
    }

    /**
     * Deletes children depth-first and stops at the first failure, returning false with the
     * remaining entries left in place; for a plain file listFiles is null and only the file itself
     * is deleted.
     */
    public static boolean deleteRecursively(final File file) {
        final File[] listFiles;
        if ((listFiles = file.listFiles()) != null) {
            for (int i = 0; i < listFiles.length; ++i) {
                if (listFiles[i].isDirectory()) {
                    if (!deleteRecursively(listFiles[i])) {
                        return false;
                    }
                }
                else if (!listFiles[i].delete()) {
                    return false;
                }
            }
        }
        return file.delete();
    }

    /**
     * A leading '/' or '\' and a drive form like "C:\" or "C:/" count as absolute; empty strings,
     * strings shorter than three characters and drive-relative forms like "C:x" count as relative.
     */
    public static boolean isRelative(final String s) {
        boolean relative;
        if (s.length() == 0) {
            relative = true;
        }
        else if (s.charAt(0) == '/') {
            relative = false;
        }
        else if (s.charAt(0) == '\\') {
            relative = false;
        }
        else if (s.length() < 3) {
            relative = true;
        }
        else {
            relative = true;
            if (s.charAt(1) == ':') {
                relative = s.charAt(2) != '\\';
                if (s.charAt(2) == '/') {
                    relative = false;
                }
            }
        }
        return relative;
    }

    public static synchronized void ensureDirectory(final String s) {
        createDirectory(s);
    }

    /**
     * An existing path, even a plain file, is left alone; a failed mkdirs becomes an IOException,
     * and any throwable caught here is rethrown unchanged without being declared.
     */
    public static void createDirectory(final String s) {
        try {
            final File file;
            if (!(file = new File(s)).exists()) {
                if (file.mkdirs()) {
                    return;
                }
                throw new IOException("Couldn't create directory '" + file + "'");
            }
        }
        catch (final Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Cuts at the last dot anywhere in the string, separators included, so "a.b/c" gives "a".
     */
    public static String removeExtension(final String s) {
        final int lastIndex;
        if ((lastIndex = s.lastIndexOf('.')) != -1) {
            return s.substring(0, lastIndex);
        }
        return s;
    }

    /**
     * Cuts the base name at its first dot, so "dir/a.tar.gz" gives "a".
     */
    public static String baseNameWithoutExtension(final String s) {
        final String baseName = baseName(s);
        final int index;
        String result;
        if ((index = baseName.indexOf('.')) != -1) {
            result = baseName.substring(0, index);
        }
        else {
            result = baseName;
        }
        return result;
    }

    /**
     * Turns each forbidden character into '+' and two lowercase hex digits of its code, e.g. a
     * space becomes "+20"; a backslash is first read as '/', so both separators encode as "+2f".
     */
    public static String encodeName(final String s) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); ++i) {
            char c;
            if ((c = s.charAt(i)) == '\\') {
                c = '/';
            }
            for (int j = 0; j < FileUtil.forbiddenChars.length; ++j) {
                if (FileUtil.forbiddenChars[j] == c) {
                    sb.append('+');
                    sb.append(FileUtil.hexDigits[(c & 0xf0) >> 4]);
                    sb.append(FileUtil.hexDigits[c & 0x0f]);
                    // Clearing c marks the character as already written, so its raw form is not
                    // appended as well.
                    c = '\0';
                    break;
                }
            }
            if (c != '\0') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Copies the tree depth-first, creating each target subdirectory before recursing, and returns
     * the first nonzero status from BuiltinCommand.copyFile or a nested call, leaving later
     * entries uncopied; 0 means every entry copied, and an empty directory also gives 0.
     */
    public static int copyDirectory(final File from, final File into, final LineWriter lineWriter) {
        final File[] files;
        final int length = (files = from.listFiles()).length;
        int result = 0;
        for (int i = 0; i < length; ++i) {
            final File entry = files[i];
            final File target = new File(into, entry.getName());
            if (entry.isDirectory()) {
                ensureDirectory(target.getAbsolutePath());
                result = copyDirectory(entry, target, lineWriter);
            }
            else {
                Logger2.getInstance().logVerbose("Copying " + entry.getAbsolutePath() + " to " + target.getAbsolutePath());
                result = BuiltinCommand.copyFile(entry, target, lineWriter);
            }
            if (result != 0) {
                return result;
            }
        }
        return result;
    }

    /**
     * Swaps the non-native separator for File.separatorChar; a string without it is returned as
     * is.
     */
    public static String toNativeSeparators(final String s) {
        String result;
        if (s.indexOf(FileUtil.alternateSeparator) >= 0) {
            result = s.replace(FileUtil.alternateSeparator, File.separatorChar);
        }
        else {
            result = s;
        }
        return result;
    }

    /**
     * "$\" is replaced with baseDir written with backslashes and "$/" with baseDir as given, e.g.
     * "$\x" with "/b" gives "\b\x".
     */
    public static String substituteDirectory(String s, String baseDir) {
        if (s.contains("$\\")) {
            s = s.replace("$\\", baseDir.replace('/', '\\'));
        }
        if (s.contains("$/")) {
            s = s.replace("$/", baseDir);
        }
        return s;
    }

    /**
     * Keeps from the character before the first colon, so "/C:/dir" gives "C:/dir"; with no colon,
     * or one at index 0, the string is unchanged.
     */
    public static String stripDrivePrefix(final String s) {
        final int index;
        String result;
        if ((index = s.indexOf(":")) > 0) {
            result = s.substring(index - 1);
        }
        else {
            result = s;
        }
        return result;
    }
    
    /**
     * Removes every trailing '/' or '\', so "a/\" gives "a" and "/" gives "".
     */
    public static String stripTrailingSeparators(String s) {
        while (s.length() > 0) {
            final char last;
            if ((last = s.charAt(s.length() - 1)) != '/' && last != '\\') {
                break;
            }
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * The canonical absolute form of a path with '/' separators; the absolute path when the file
     * system cannot resolve it.
     */
    public static String canonicalPath(final String s) {
        final File file = new File(s);
        try {
            return file.getCanonicalPath().replace('\\', '/');
        }
        catch (final IOException e) {
            return file.getAbsolutePath().replace('\\', '/');
        }
    }

    /**
     * The path without the given prefix at its front; the path itself when it does not start
     * with the prefix.
     */
    public static String stripPrefix(final String s, final String prefix) {
        if (s.startsWith(prefix)) {
            return s.substring(prefix.length());
        }
        return s;
    }

    /**
     * Deletes the file at the given path if it exists; a file that stays undeleted is an
     * IOException.
     */
    public static void delete(final String s) throws IOException {
        final File file = new File(s);
        if (file.exists() && !file.delete()) {
            throw new IOException("Couldn't delete '" + file + "'");
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The RuntimeException return type lets callers write "throw rethrow(t)" so the compiler
        // sees that path end; erasure makes the cast to T unchecked, so the original throwable,
        // checked or not, propagates and the method never returns normally.
        throw (T) thrown;
    }

    private static char alternateSeparator;
    private static char[] forbiddenChars;
    private static char[] hexDigits;

    static {
        new CaseInsensitiveComparator();
        // Holds whichever of '/' and '\' is not the platform separator.
        FileUtil.alternateSeparator = ((File.separatorChar == '/') ? '\\' : '/');
        // '+' is listed too, so the escape marker itself is always encoded; every entry is below
        // 0x80, so two hex digits hold any of them.
        FileUtil.forbiddenChars = new char[] { ' ', '/', ':', ';', '@', '!', '?', '*', '|', '%', '\"', '\'', '#', '<', '>', '~', '+' };
        FileUtil.hexDigits = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    }
}
