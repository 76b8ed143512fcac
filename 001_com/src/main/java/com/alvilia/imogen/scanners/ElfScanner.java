package com.alvilia.imogen.scanners;

import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.command.LineWriter;
import com.alvilia.util.XmlLineList;

import java.io.IOException;

import org.a.c.b.a.d;

/** Provides the means of determining PS3 ELF file references. */
public class ElfScanner extends ReferenceScanner
{
	private long version;
	
	/** Provides the list of file names referenced from this fileName */
	@Override
	public XmlLineList readReferences(Workspace ioContext, BuildFile elfFile, LineWriter msgWriter) throws IOException
	{
		// A missing file raises an IOException here, whereas CppScanner returns null when the file
		// cannot be opened.
		if (!elfFile.exists2())
			throw new IOException("Resource: " + elfFile.getCanonicalPath2() + " does not exist.");

		// Opened by canonical path.
		d elf = new d(elfFile.getCanonicalPath2());
		String[] dependencies = elf.a();
		// Each string in the returned array becomes one raw reference for later resolution.
		return new XmlLineList(dependencies);
    }

    @Override
    public String toString()
	{
		return "Linux/PS3 Elf Scanner (ElfScanner)";
	}

	@Override
	public long getVersion()
	{
		return version;
	}
}
