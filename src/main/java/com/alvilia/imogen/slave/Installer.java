package com.alvilia.imogen.slave;

import com.alvilia.imogen.BuildInfo;
import com.alvilia.imogen.commands.InstallSlave;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.io.IoUtils;
import com.alvilia.imogen.utils.Platform;
import com.alvilia.util.FileUtil;
import com.alvilia.util.XmlLineList;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarException;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;

/** Installer */
public class Installer {

  /**
   * Main program entry point.
   *
   * @param args Command-line arguments.
   * @throws IOException I/O failure.
   */
  public static void main(final String[] args) throws IOException {
    System.out.println("Imogen Slave Installer");
    System.out.println("======================");

    // The install root is static and read by extractEntry, so it must be set before any entry is
    // extracted.
    installRoot = Platform.getPlatformInfo().getBaseDir();
    // With no argument, the classpath entry holding InstallSlave is used, falling back to
    // "update/slave.jar" relative to the working directory.
    File slaveJar = new File(args.length == 0 ? findSlaveJarPath("update/slave.jar") : args[0]);
    System.out.println("\nInstalling " + BuildInfo.VERSION + " from " + slaveJar + " to " +
                       installRoot + "\n");
    // The mkdirs result is ignored; the isDirectory check below catches both a failed create and
    // an existing plain file.
    installRoot.mkdirs();
    if (!installRoot.isDirectory()) {
      throw new IOException("Install root not a directory: " + installRoot);
    }

    try {
      // The archive is copied into the root only after extraction finishes, so a failure during
      // extraction also skips the copy.
      installArchive(slaveJar);

      // Also copy the archive itself into the install root
      IoUtils.copyFile(slaveJar, new File(installRoot, "slave.jar"));
    }
    catch (Throwable e) {
      // Failures are printed, not rethrown, so main returns normally after a failed install.
      e.printStackTrace();
    }
  }

  /**
   * Extract a single JAR entry.  Skips directories and returns the file for non-directories; if the
   * file isn't extracted, returns null.
   *
   * @param jarFile The JAR file.
   * @param entry   The entry to extract.
   * @return File extracted or <null/> if not.
   */
  private static File extractEntry(final JarFile jarFile, final JarEntry entry) {
    if (entry.isDirectory()) {
      return null;
    }

    // Any name starting with META-INF is skipped, including the manifest and signature files.
    if (entry.getName().startsWith("META-INF") || entry.getName().equals("imogen.properties") ||
        entry.getName().equals("readme.txt")) {
      // Skip manifest and metadata files.
      return null;
    }

    long size = entry.getSize();
    byte[] buffer = new byte[65536];
    File file;
    // A .plist goes to /Library/LaunchDaemons under its bare file name and is not checked against
    // the install root. On other platforms the BuildException is not an IOException, so it passes
    // the retry loop and aborts the whole install.
    if (!entry.getName().endsWith(".plist")) {
      file = new File(installRoot, entry.getName());
      // Entries whose path resolves outside the root, such as through ".." segments, are reported
      // and skipped.
      if (!isWithin(installRoot, file)) {
        System.out.println("!  Skipping " + entry.getName() + " (outside " + installRoot + ")");
        return null;
      }
    }
    else if (Platform.isOsx()) {
      file = new File("/Library/LaunchDaemons", FileUtil.baseName(entry.getName()));
    }
    else {
      throw new BuildException("Shouldn't have a .plist on " + Platform.getPlatformName() + "!");
    }

    file.getParentFile().mkdirs();
    boolean complete = false;
    // Up to five attempts with a one-second pause between them; each attempt reopens the entry and
    // recreates the output file.
    int attempts = 5;
    while (!complete) {
      size = entry.getSize();
      try {
        InputStream in = new BufferedInputStream(jarFile.getInputStream(entry));
        try {
          OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
          try {
            // Copies the size recorded in the entry; an entry of size zero yields an empty file.
            while (size > 0) {
              int count = (int) Math.min(size, buffer.length);
              count = in.read(buffer, 0, count);
              out.write(buffer, 0, count);
              size -= count;
            }
          }
          finally {
            IoUtils.closeQuietly(out);
          }
        }
        finally {
          IoUtils.closeQuietly(in);
        }
        complete = true;
      }
      catch (final IOException e) {
        // Retry a few times, pausing between attempts, before giving up.
        attempts--;
        // After the fifth failure the entry is reported and null tells the caller to skip chmod;
        // other entries still install.
        if (attempts == 0) {
          System.out.println("!  Failed to update " + file.getAbsolutePath() + " (" + e + ")");
          return null;
        }
        else {
          try {
            Thread.sleep(1000);
          }
          catch (final InterruptedException e1) {
            e1.printStackTrace();
          }
        }
      }
    }
    // The byte count shown is the size recorded in the entry.
    System.out.println(
              "  " + entry.getName() + " ==>  " + file.getAbsolutePath() + " (" + entry.getSize() + " bytes)");
    return file;
  }

  /**
   * Returns true if the file lies within the base directory.
   *
   * @param base Base directory.
   * @param file File to check.
   * @return True if the file is inside the base directory.
   */
  private static boolean isWithin(final File base, final File file) {
    try {
      String basePath = base.getCanonicalPath();
      // The trailing separator stops a sibling such as "/opt/slave2" matching the base
      // "/opt/slave".
      if (!basePath.endsWith(File.separator)) {
        basePath += File.separator;
      }
      // Canonical paths resolve ".." and symbolic links before the prefix test.
      return file.getCanonicalPath().startsWith(basePath);
    }
    catch (final IOException e) {
      // A path that cannot be resolved counts as outside, so its entry is skipped.
      return false;
    }
  }

  /**
   * Install from JAR file to the install root.
   *
   * @param archive File name.
   * @throws JarException           Archive not found or cannot be read.
   * @throws IOException            JAR corrupt.
   */
  private static void installArchive(final File archive) throws IOException {
    // Checked up front so a missing or unreadable archive gives a named JarException rather than a
    // bare open failure.
    if (!archive.exists()) {
      throw new JarException("Cannot find archive: " + archive);
    }
    if (!archive.canRead()) {
      throw new JarException("Cannot read archive: " + archive);
    }

    JarFile jarFile = new JarFile(archive);
    try {
      // Copy any non-class files to the target directory
      for (final Enumeration entries = jarFile.entries(); entries.hasMoreElements();) {
        JarEntry entry = (JarEntry) entries.nextElement();
        String name = entry.getName();
        // Class files are never extracted; they stay inside the archive, which main copies whole
        // as slave.jar.
        if (!name.endsWith(".class")) {
          // Check it belongs on this platform
          if (shouldInstall(name)) {
            // Extract the file
            File file = extractEntry(jarFile, entry);
            if (file != null) {
              // Make executable if appropriate
              boolean exec;
              String targetName = name;
              // Windows gets no chmod; elsewhere only these four suffixes are marked executable.
              if (Platform.isWin32()) {
                exec = false;
              }
              else if (targetName.endsWith(".linux")) {
                exec = true;
              }
              else if (targetName.endsWith(".osx")) {
                exec = true;
              }
              else if (targetName.endsWith(".jnilib")) {
                exec = true;
              }
              else if (targetName.endsWith(".so")) {
                exec = true;
              }
              else {
                exec = false;
              }

              if (exec) {
                final String path = file.getAbsolutePath();
                String flags = "+x";
                final XmlLineList output = Platform.execute("chmod", flags + " " + path);
                // Any chmod output is reported, but the install carries on.
                if (!output.isEmpty()) {
                  System.out.println(" chmod" + flags + " " + path + ": " + output.join("; "));
                }
              }
            }
          }
        }
      }
    }
    finally {
      jarFile.close();
    }
  }

  /**
   * Returns true if the named file should be installed.
   *
   * @param name File name.
   * @return False if won't be used.
   */
  private static boolean shouldInstall(final String name) {
    // log4j.properties in the archive is never installed.
    if (name.equals("log4j.properties")) {
      return false;
    }

    // Check if file is appropriate for our platform
    if (name.endsWith(".bat") && !Platform.isWin32()) {
      return false;
    }

    if (name.endsWith(".exe") && !Platform.isWin32()) {
      return false;
    }

    if (name.endsWith(".dll") && !Platform.isWin32()) {
      return false;
    }

    // Native libraries
    if (name.startsWith("lib") && name.endsWith(".so") && !Platform.isLinux()) {
      return false;
    }

    if (name.startsWith("lib") && name.endsWith(".jnilib") && !Platform.isOsx()) {
      return false;
    }

    // A platform name anywhere in the path, matched as a substring, limits the file to that
    // platform; a path holding two different platform names is never installed.
    for (String platformName : platformNames) {
      if (name.contains(platformName)) {
        if (!platformName.equalsIgnoreCase(Platform.getPlatformName())) {
          return false;
        }
      }
    }

    return true;
  }

  /** The possible platform names. */
  private static final String[] platformNames = {"win32", "osx", "linux"};

  /** The install root. */
  private static File installRoot;

  /**
   * Find the class path entry that contains the InstallSlave class.
   *
   * @param defaultPath Path returned if no such entry is found.
   * @return Java classpath entry.
   */
  public static String findSlaveJarPath(final String defaultPath) {
    String path = defaultPath;
    // Any exception, such as a classpath entry that is not a JAR, ends the whole search and leaves
    // the default.
    try {
      // Find the archive that contains the install command class
      String classPath = System.getProperty("java.class.path");
      String separator = System.getProperty("path.separator");
      // Each entry is tried as a URL first, then as a plain file; entries that cannot be opened
      // are skipped.
      String[] paths = classPath.split(separator);
      for (int i = 0; i < paths.length; i++) {
        String name = paths[i];
        InputStream in = null;
        try {
          in = new URL(name).openStream();
        }
        catch (MalformedURLException e) {
          try {
            in = new FileInputStream(name);
          }
          catch (IOException e1) {
            continue;
          }
        }
        // The class name becomes a JAR path, e.g. com/alvilia/imogen/commands/InstallSlave.class.
        JarEntry entry = findJarEntry(new JarInputStream(in),
                                      InstallSlave.class.getName().replace('.', '/') + ".class");
        if (entry != null) {
          // Found it
          path = name;
          break;
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    // Backslashes become forward slashes on both a found entry and the default.
    return path.replace('\\', '/');
  }

  /**
   * Look for a JAR entry.
   *
   * @param in   InputStream for the JAR.
   * @param name Name of entry.
   * @return Named entry or <b>null</b> if not found.
   * @throws IOException            Problem reading JAR entry.
   */
  private static JarEntry findJarEntry(final JarInputStream in,
                                       final String name) throws IOException {
    try {
      for (;;) {
        // Linear scan to the end of the stream; the stream is closed on every exit, so callers
        // must not reuse it.
        JarEntry entry = in.getNextJarEntry();
        if (entry == null) {
          return null;
        }
        if (entry.getName().equals(name)) {
          return entry;
        }
      }
    }
    finally {
      in.close();
    }
  }
}
