/*
 * Lists the names a Windows PE executable or DLL refers to, by parsing the file with PeFile and
 * wrapping its name list in an XmlLineList. A missing file raises IOException. A parse error or a
 * truncated file is only logged as a warning, and the result is then a one-entry list holding an
 * empty string.
 */
package com.alvilia.imogen.scanners;

import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.builder.command.LineWriter;
import com.alvilia.imogen.utils.pe.PeFile;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.util.XmlLineList;

import java.io.IOException;
import java.nio.BufferUnderflowException;

public class ExeScanner extends ReferenceScanner {
	private static final long serialVersionUID = 1L;

	private long version;

	@Override
	public XmlLineList readReferences(Workspace ws, BuildFile resource, LineWriter lw) throws IOException {
		if (!resource.exists()) {
			throw new IOException("Resource: " + resource.getCanonicalPath() + " does not exist.");
		}
		
		PeFile pef = new PeFile(resource.getCanonicalPath());
		try {
			pef.parse();
		} catch (LocatedException ex) {
			Logger2.getInstance().warn("Warning: Could not parse EXE/DLL file: " + resource.getCanonicalPath()
								   + "\n" + "Reason: " + ex.getMessage());
			// An entry holding an empty string is returned instead of propagating the error, so
			// the scan continues after the warning.
			return new XmlLineList(new String[] {""});
		} catch (BufferUnderflowException ex) {
			Logger2.getInstance().warn("Could not parse EXE/DLL file: " + resource.getCanonicalPath()
								   + "\n" + "Reason: File was corrupt/zero length");
			return new XmlLineList(new String[] {""});
		}
		
		String strarr[] = new String[pef.getNames().size()];
		return new XmlLineList((String[])pef.getNames().toArray(strarr));
	}

	@Override
	public String toString() {
		return("Windows PE (exe/dll) Scanner (ExeScanner)");
	}

	@Override
	public long getVersion() {
		return(version);
	}
}
