/*
 * Deserializes one object from a file, returning null when the file can't be opened or read or its
 * class is unknown; the stream is always closed quietly.
 */
package com.alvilia.imogen.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public final class ObjectFileReader
{
	public static Object readObject(File file) {
		Object object = null;
		FileInputStream fin = null;
		
		try 	{
			fin = new FileInputStream(file);
			
			ObjectInputStream in = new ObjectInputStream(fin);
			object = in.readObject();
		}
		catch (IOException ex) {
			// Ignored
		}
		catch (ClassNotFoundException ex) {
			// Ignored
		}
		finally {
			IoUtils.closeQuietly(fin);
		}
		return object;
	}

}
