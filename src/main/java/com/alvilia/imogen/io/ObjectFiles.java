/*
 * Reads a single Java-serialized object from a file, returning null instead of throwing when the
 * file cannot be read or the object's class is missing. The file stream is closed on every path. A
 * file that stores a null object also yields null, so callers cannot tell it apart from a failure.
 */
package com.alvilia.imogen.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public final class ObjectFiles {
  public static Object readObject(File sourceFile) {
    FileInputStream stream = null;
    try {
      stream = new FileInputStream(sourceFile);
      ObjectInputStream objectStream = new ObjectInputStream(stream);
      return objectStream.readObject();
    } catch (IOException e) {
      return null;
    } catch (ClassNotFoundException e) {
      return null;
    } finally {
      StreamUtils.closeQuietly(stream);
    }
  }
}
