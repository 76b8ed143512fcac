/*
 * Bootstraps an installer by acting as its own class loader over a jar held as a resource inside
 * the running jar. The constructor first copies the platform's native library into the working
 * directory, then loads the installer class through findClass and invokes its static main with the
 * original arguments. findClass turns a class name into an entry path and asks loadResource, which
 * rescans the nested jar from its start on each cache miss and caches every entry it passes.
 * readStream gathers each entry's bytes in 16384-byte chunks before joining them into one array.
 */
package com.alvilia.imogen.commands;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

/**
 * Bootstraps the slave installer from the embedded Imogen.jar,
 * extracting the native library first.
 */
public class InstallSlave extends ClassLoader {

    /**
     * Maps an entry path to that entry's full bytes; filled during every scan, including entries
     * other than the one requested, so later lookups often skip the jar entirely.
     */
    private Map cache = new HashMap();

    @Override
    public Class findClass(String klass) throws ClassNotFoundException {
        byte[] bytes;
        try {
            // Turns a class name into an entry path, e.g. "com.alvilia.imogen.slave.Installer"
            // becomes "com/alvilia/imogen/slave/Installer.class".
            bytes = loadResource(klass.replace('.','/') + ".class");
        } catch (IOException e) {
            // Read failures surface only as ClassNotFoundException; any other exception also has
            // its stack trace printed before being wrapped.
            throw new ClassNotFoundException(e.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new ClassNotFoundException(ex.toString());
        }
        // A null result means the scan reached the end of the nested jar without finding an entry
        // at that path.
        if (bytes == null) {
            throw new ClassNotFoundException(klass);
        }
        // Defining the class here makes this object its loader, so classes the installer refers to
        // are requested from this loader, which asks its parent first and falls back to findClass.
        return defineClass(klass, bytes, 0, bytes.length);
    }

    private byte[] loadResource(String klass) throws IOException {

        // A hit returns bytes cached by any earlier scan, whether or not that entry was the one
        // being looked for at the time.
        if (cache.containsKey(klass)) {
            return (byte[]) cache.get(klass);
        }

        InputStream input = null;
        JarInputStream jar = null;

        try {
            // The nested jar is reopened from the resource on each miss, and the scan always
            // starts from its first entry.
            input = InstallSlave.class.getResourceAsStream("/Imogen.jar");
            jar = new JarInputStream(input);

            ZipEntry entry;
            while((entry = jar.getNextEntry()) != null) {
                // An entry already cached is not read again; getNextEntry later skips its unread
                // data.
                if (!cache.containsKey(entry.getName())) {
                    cache.put(entry.getName(), readStream(jar));
                }

                // The scan stops at the requested entry, so entries after it are read only when a
                // later miss reaches them.
                if (entry.getName().equals(klass)) {
                    return (byte[]) cache.get(klass);
                }
            }

        } finally {
            // Both streams are closed with errors ignored; closing the JarInputStream also closes
            // the stream beneath it, so the second close has nothing left to release.
            if (jar != null) {
                try {
                    jar.close();
                } catch (IOException e) {
                }
            }

            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }

        return null;
    }

    private static byte[] readStream(JarInputStream input) throws IOException {
        List buffers = new ArrayList();

        int total = 0;
        int read;

        // For a JarInputStream, available returns 1 until the current entry's end has been reached
        // and 0 after, so this loop reads exactly one entry.
        while (input.available() > 0) {
            // The chunk index and offset come from the running total: with total at 20000,
            // bufferIndex is 1 and the read fills chunk 1 from offset 3616 with up to 12768 bytes.
            int bufferIndex = total / 16384;
            // A chunk is appended only when the total has just reached its start, so the list
            // always holds exactly the chunks touched so far.
            if (buffers.size() == bufferIndex) {
                buffers.add(new byte[16384]);
            }

            read = input.read((byte[]) buffers.get(bufferIndex), total % 16384, 16384 - total % 16384);
            if (read == -1) {
                break;
            }
            total += read;
        }

        // Constructing final array
        byte[] finalBuffer = new byte[total];
        int position = 0;
        // Full chunks are copied first, then the partly filled last one: a total of 20000 copies
        // chunk 0 whole and 3616 bytes of chunk 1.
        for (int i = 0; i < total / 16384; i++) {
            System.arraycopy(buffers.get(i), 0, finalBuffer, position, 16384);
            position += 16384;
        }
        // When the total is an exact multiple of 16384 the remainder is 0 and the loop above has
        // already copied everything.
        if ( (read = total % 16384) > 0) {
            System.arraycopy(buffers.get(buffers.size() - 1), 0, finalBuffer, position, read);
        }
        return finalBuffer;
    }

    private InstallSlave(String[] args) throws ClassNotFoundException,
                                               IllegalAccessException,
                                               NoSuchMethodException,
                                               InvocationTargetException {

        System.out.println("Bootstrapping...");
        long start = System.currentTimeMillis();
        try {
		    // A failed extraction is printed but not fatal; the installer is still loaded and run.
		    extractNativeLibrary();
        } catch (IOException e) {
		    e.printStackTrace();
        }

        // Load the installer through this class loader
        Class installer = this.findClass("com.alvilia.imogen.slave.Installer");

        // Now we can call main on the Installer class
        installer.getMethod("main", new Class[] {String[].class}).invoke(null, new Object[] {args});
        // The reported time covers extraction plus the installer's entire main, since invoke
        // returns only when main does.
        System.out.println("\nTook " + (System.currentTimeMillis() - start) + "ms\n");
    }

    private void extractNativeLibrary() throws IOException {
	    String osName = System.getProperty("os.name");
        String libPath;
	    // Windows names must start with "Windows " including the space; the Linux and Mac OS X
	    // names must match whole, ignoring case; anything else stops extraction with an
	    // IOException.
	    if (osName.startsWith("Windows ")) {
            libPath = "imogen-win32.dll";
	    } else if (osName.equalsIgnoreCase("Linux")) {
		    libPath = "libimogen-linux.so";
	    } else if (osName.equalsIgnoreCase("Mac OS X")) {
		    libPath = "libimogen-osx.jnilib";
	    } else {
		    throw new IOException("Unknown OS");
	    }
	    // The relative name puts the library in the current working directory, and it is marked
	    // for deletion when the JVM exits normally.
	    File destination = new File(libPath);
	    destination.deleteOnExit();
	    InputStream input = InstallSlave.class.getResourceAsStream("/lib/" + libPath);
	    // A library missing from the jar is only warned about, leaving the installer to run
	    // without a fresh copy.
	    if (input == null) {
		    System.err.println("Warning: Failed to copy " + libPath + " from jar");
	    } else {
		    FileOutputStream output = null;
		    try {
			    output = new FileOutputStream(destination);
		        byte[] buffer = new byte[16384];
                int count;
                // Copies in 16384-byte blocks until the resource stream reports its end.
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
		    } finally {
                // Output is closed before input, with errors ignored; closeQuietly accepts null
                // for the case where the FileOutputStream constructor threw.
                closeQuietly(output);
                closeQuietly(input);
		    }
	    }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }


    public static void main(String[] args) throws ClassNotFoundException,
                                                  IllegalAccessException,
                                                  NoSuchMethodException,
                                                  InvocationTargetException {
            // All the work is done by the constructor; the instance itself is not kept.
            new InstallSlave(args);
    }

}
