package com.alvilia.util;

import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.builder.command.BuiltinCommand;
import com.alvilia.imogen.builder.command.LineWriter;
import com.alvilia.imogen.utils.Platform;

import java.io.File;
import java.io.IOException;

public final class FileUtil {

    public static String normalize(final String s) {
        final int length;
        if ((length = s.length()) == 0) {
            return s.intern();
        }
        if (length == 1) {
            final char char1;
            if ((char1 = s.charAt(0)) == '/') {
                return s;
            }
            if (char1 == '\\') {
                return "/";
            }
            return s;
        }
        else {
            final StringBuilder sb = new StringBuilder(length);
            boolean b = false;
            for (int i = 0; i < length; ++i) {
                char char1;
                if ((char1 = s.charAt(i)) == '\\') {
                    char1 = '/';
                }
                if (char1 == '/') {
                    if (!b) {
                        if (!normalizeSegment(sb)) {
                            sb.append(char1);
                        }
                    }
                    b = true;
                }
                else {
                    b = false;
                    sb.append(char1);
                }
            }
            if (sb.length() > 1) {
                normalizeSegment(sb);
                final int length2;
                if ((length2 = sb.length()) > 0 && sb.charAt(length2 - 1) == '/') {
                    sb.setLength(length2 - 1);
                }
            }
            return sb.toString();
        }
    }

    private static boolean normalizeSegment(final StringBuilder sb) {
        final int length;
        if ((length = sb.length()) == 1 && sb.charAt(0) == '.') {
            sb.setLength(0);
            return true;
        }
        if (length >= 2) {
            final char char1;
            if ((char1 = sb.charAt(length - 1)) == '/') {
                return true;
            }
            final char char2 = sb.charAt(length - 2);
            if (char1 == '.' && char2 == '/') {
                sb.setLength(sb.length() - 1);
                return true;
            }
            if (length >= 3) {
                final char char3 = sb.charAt(length - 3);
                if (char1 == '.' && char2 == '.' && char3 == '/') {
                    int n;
                    for (n = sb.length() - 4; n >= 0 && sb.charAt(n) != '/'; --n) {
                    }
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

    public static String parentPrefix(final String s) {
        String substring;
        if (s.equals("/")) {
            substring = "";
        }
        else if (s.startsWith("./")) {
            substring = parentPrefix(s.substring(2));
        }
        else {
            int n = 0;
            for (int i = 0; i < s.length(); ++i) {
                if (s.charAt(i) == '/') {
                    ++n;
                }
            }
            final StringBuilder sb = new StringBuilder(n * 3);
            for (int j = 0; j < n; ++j) {
                sb.append("../");
            }
            substring = sb.toString();
        }
        return substring;
    }

    public static String directoryWithSlash(String s) {
        s = s.replace('\\', '/');
        if (s.indexOf(47) == -1) {
            s = "./";
        }
        else {
            s = s.substring(0, s.lastIndexOf(47) + 1);
        }
        return s;
    }

    public static String directoryName(String s) {
        s = s.replace('\\', '/');
        if (s.indexOf(47) == -1) {
            s = ".";
        }
        else {
            s = s.substring(0, s.lastIndexOf(47));
        }
        return s;
    }

    public static String baseName(String s) {
        if (s.indexOf(92) >= 0) {
            s = s.replace('\\', '/');
        }
        if (s.indexOf(47) == -1) {
            return s;
        }
        s = s.substring(s.lastIndexOf(47) + 1);
        return s;
    }

    public static String resolve(final String s, final String s2) {
        if (s2.length() == 0) {
            return s;
        }
        String s3;
        if (!isRelative(s2)) {
            s3 = s2;
            if (Platform.isWin32() && (s2.charAt(0) == '/' || s2.charAt(0) == '\\')) {
                s3 = String.valueOf(s.substring(0, 2)) + s2;
            }
        }
        else {
            s3 = normalize(String.valueOf(s) + File.separator + s2);
        }
        return s3;
    }

    public static String extension(final String s) {
        final int lastIndex;
        if ((lastIndex = s.lastIndexOf(46)) <= Math.max(s.lastIndexOf(47), s.lastIndexOf(92))) {
            return "";
        }
        return s.substring(lastIndex + 1);
    }

    public static String relativePath(final String s, final String s2) {
        if (s2.charAt(s2.length() - 1) != '/') {
            throw new IllegalArgumentException("Directory " + s2 + " should be / terminated");
        }
        String substring = s2;
        if (s2.startsWith("./")) {
            substring = s2.substring(2);
        }
        if (substring.length() == 0) {
            return s;
        }
        if (s.charAt(0) == '/') {
            return s;
        }
        int i;
        final int min = Math.min(s.length(), substring.length());
        for (i = 0; i < min; ++i) {
            if (Platform.isNativeSupported()) {
                if (s.charAt(i) != substring.charAt(i)) {
                    break;
                }
            }
            else if (Character.toLowerCase(s.charAt(i)) != Character.toLowerCase(substring.charAt(i))) {
                break;
            }
        }
        final int min2 = Math.min(s.lastIndexOf("/", i), substring.lastIndexOf("/", i));
        final String substring2;
        if ((substring2 = substring.substring(min2 + 1)).length() > 0) {
            return String.valueOf(parentPrefix(substring2)) + s.substring(min2 + 1);
        }
        return s.substring(min2 + 1);
    }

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

    public static boolean isRelative(final String s) {
        boolean b2;
        if (s.length() == 0) {
            b2 = true;
        }
        else if (s.charAt(0) == '/') {
            b2 = false;
        }
        else if (s.charAt(0) == '\\') {
            b2 = false;
        }
        else if (s.length() < 3) {
            b2 = true;
        }
        else {
            b2 = true;
            if (s.charAt(1) == ':') {
                b2 = s.charAt(2) != '\\';
                if (s.charAt(2) == '/') {
                    b2 = false;
                }
            }
        }
        return b2;
    }

    public static synchronized void ensureDirectory(final String s) {
        createDirectory(s);
    }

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

    public static String removeExtension(final String s) {
        final int lastIndex;
        if ((lastIndex = s.lastIndexOf('.')) != -1) {
            return s.substring(0, lastIndex);
        }
        return s;
    }

    public static String baseNameWithoutExtension(final String s) {
        final String baseName = baseName(s);
        final int index;
        String substring;
        if ((index = baseName.indexOf('.')) != -1) {
            substring = baseName.substring(0, index);
        }
        else {
            substring = baseName;
        }
        return substring;
    }

    public static String encodeName(final String s) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); ++i) {
            char char1;
            if ((char1 = s.charAt(i)) == '\\') {
                char1 = '/';
            }
            for (int j = 0; j < FileUtil.forbiddenChars.length; ++j) {
                if (FileUtil.forbiddenChars[j] == char1) {
                    sb.append('+');
                    sb.append(FileUtil.hexDigits[(char1 & '\u00f0') >> 4]);
                    sb.append(FileUtil.hexDigits[char1 & '\u000f']);
                    char1 = '\0';
                    break;
                }
            }
            if (char1 != '\0') {
                sb.append(char1);
            }
        }
        return sb.toString();
    }

    public static int copyDirectory(final File file, final File file2, final LineWriter lineWriter) {
        final File[] listFiles;
        final int length = (listFiles = file.listFiles()).length;
        int copyFile = 0;
        for (int i = 0; i < length; ++i) {
            final File file3 = listFiles[i];
            final File file4 = new File(file2, file3.getName());
            if (file3.isDirectory()) {
                ensureDirectory(file4.getAbsolutePath());
                copyFile = copyDirectory(file3, file4, lineWriter);
            }
            else {
                Logger2.getInstance().logVerbose("Copying " + file3.getAbsolutePath() + " to " + file4.getAbsolutePath());
                copyFile = BuiltinCommand.copyFile(file3, file4, lineWriter);
            }
            if (copyFile != 0) {
                return copyFile;
            }
        }
        return copyFile;
    }

    public static String toNativeSeparators(final String s) {
        String replace;
        if (s.indexOf(FileUtil.alternateSeparator) >= 0) {
            replace = s.replace(FileUtil.alternateSeparator, File.separatorChar);
        }
        else {
            replace = s;
        }
        return replace;
    }

    public static String substituteDirectory(String s, String string) {
        if (s.contains("$\\")) {
            s = s.replace("$\\", string.replace('/', '\\'));
        }
        if (s.contains("$/")) {
            s = s.replace("$/", string);
        }
        return s;
    }

    public static String stripDrivePrefix(final String s) {
        final int index;
        String string;
        if ((index = s.indexOf(":")) > 0) {
            string = s.substring(index - 1);
        }
        else {
            string = s;
        }
        return string;
    }
    
    public static String stripTrailingSeparators(String s) {
        while (s.length() > 0) {
            final char char1;
            if ((char1 = s.charAt(s.length() - 1)) != '/' && char1 != '\\') {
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
        throw (T) thrown;
    }

    private static char alternateSeparator;
    private static char[] forbiddenChars;
    private static char[] hexDigits;

    static {
        new CaseInsensitiveComparator();
        FileUtil.alternateSeparator = ((File.separatorChar == '/') ? '\\' : '/');
        FileUtil.forbiddenChars = new char[] { ' ', '/', ':', ';', '@', '!', '?', '*', '|', '%', '\"', '\'', '#', '<', '>', '~', '+' };
        FileUtil.hexDigits = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    }
}
