package com.alvilia.imogen.scanners;

import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.command.LineWriter;
import com.alvilia.util.XmlLineList;

import java.io.File;
import java.io.IOException;

import net.fornwall.jelf.ElfDynamicSection;
import net.fornwall.jelf.ElfFile;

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
		if (!elfFile.exists())
			throw new IOException("Resource: " + elfFile.getCanonicalPath() + " does not exist.");

		// Opened by canonical path. The needed libraries (DT_NEEDED) of the dynamic section are the
		// references; a statically linked file has no dynamic section and so none.
		ElfDynamicSection dynamic = ElfFile.from(new File(elfFile.getCanonicalPath())).getDynamicSection();
		Object[] dependencies = (dynamic == null) ? new Object[0] : dynamic.getNeededLibraries().toArray();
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
