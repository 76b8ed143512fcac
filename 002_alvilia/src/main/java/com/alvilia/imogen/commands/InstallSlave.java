/*
 * Boots an installer by loading classes from a jar that is bundled as a classpath resource, not
 * from the normal classpath. The constructor defines com.alvilia.imogen.slave.Installer through
 * findClass, calls its static main with the original arguments and prints how long that took.
 * readClassBytes scans the jar entry by entry and fills a cache shared by all lookups, so entries
 * read for one class are ready for later ones. readEntryBytes supplies the bytes of one entry at a
 * time.
 */
package com.alvilia.imogen.commands;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

public class InstallSlave extends ClassLoader {
    /**
     * Maps jar entry paths, such as "com/alvilia/imogen/slave/Installer.class", to the full bytes
     * of each entry. It also holds the non-class entries read on the way.
     */
    private Map classBytes = new HashMap();

    @Override
    public Class findClass(String className) throws ClassNotFoundException {
        byte[] bytes = null;
        try {
            bytes = readClassBytes(className);
        } catch (IOException e) {
            throw new ClassNotFoundException(e.toString());
        } catch (Exception e) {
            e.printStackTrace();
            throw new ClassNotFoundException(e.toString());
        }
        if (bytes == null) throw new ClassNotFoundException(className);
        // The class is defined by this loader, so the classes it refers to are loaded through this
        // loader too: the parent is asked first, then findClass here.
        return defineClass(className, bytes, 0, bytes.length);
    }

    // scans the embedded jar, caching every entry read on the way to the requested class
    private byte[] readClassBytes(String className) throws IOException {
        String classResourcePath = className.replace('.', '/') + ".class";

        // A cache hit returns at once without opening the jar again.
        if (classBytes.containsKey(classResourcePath)) {
            return (byte[]) classBytes.get(classResourcePath);
        } else {
            InputStream is = null;
            JarInputStream jis = null;

            try {
                is = InstallSlave.class.getResourceAsStream("/Imogen.jar");
                jis = new JarInputStream(is);

                while (true) {
                    ZipEntry entry;

                    if ((entry = jis.getNextEntry()) == null) {

                        break;
                    }

                    // An entry that is already cached is not read again, but the stream still
                    // moves past it.
                    if (!classBytes.containsKey(entry.getName())) classBytes.put(entry.getName(), readEntryBytes(jis));
                    if (entry.getName().equals(classResourcePath)) return (byte[]) classBytes.get(classResourcePath);
                }
            } finally {
                try {
                    if (jis != null) jis.close();
                } catch (IOException e) {
                }

                try {
                    if (is != null) is.close();
                } catch (IOException e) {
                }
            }

            // Reached only when the whole jar holds no such entry; findClass turns this null into
            // ClassNotFoundException.
            return null;
        }
    }

    // reads the current jar entry in fixed-size chunks, then joins them
    private static byte[] readEntryBytes(JarInputStream jis) throws IOException {
        ArrayList buffers = new ArrayList();

        final int BUF_SIZE = 16384;

        int totalRead = 0;

        // For a jar stream, available() drops to 0 once the current entry is exhausted, which ends
        // the loop.
        for (; jis.available() > 0; ) {
            // Fills chunk after chunk: with 20000 bytes read so far, this is chunk 1 at offset
            // 3616, with room for 12768 more.
            int bufIndex = totalRead / BUF_SIZE;
            if (buffers.size() == bufIndex) buffers.add(new byte[BUF_SIZE]);
            int bytesRead;
            bytesRead = jis.read(((byte[]) buffers.get(bufIndex)), totalRead % BUF_SIZE, BUF_SIZE - (totalRead % BUF_SIZE));

            if (bytesRead == -1) {
                break;
            }

            totalRead += bytesRead;
        }

        byte[] bytes = new byte[totalRead];

        int index = 0;

        // Copies the full chunks first; for 20000 bytes that is one chunk of 16384.
        for (int i = 0; i < totalRead / BUF_SIZE; i++) {
            System.arraycopy(buffers.get(i), 0, bytes, index, BUF_SIZE);
            index += BUF_SIZE;
        }

        if ((totalRead % BUF_SIZE) > 0) {
            // Copies the remaining partial chunk, 3616 bytes in the example, from the last buffer.
            System.arraycopy(buffers.get(buffers.size() - 1), 0, bytes, index, totalRead % BUF_SIZE);
        }


        return bytes;
    }

    private InstallSlave(String[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        System.out.println("Bootstrapping...");
        long start = System.currentTimeMillis();
        Class controllerClass = findClass("com.alvilia.imogen.slave.Installer");
        // Looks up the public static main(String[]). The target passed to invoke is null because
        // main is static, and the args array is wrapped so it arrives as one argument.
        Method main = controllerClass.getMethod("main", new Class[] {String[].class});
        main.invoke(null, new Object[] {args});
        System.out.println("Took " + (System.currentTimeMillis() - start) + "ms");
    }

    public static void main(String[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        new InstallSlave(args);
    }
}
