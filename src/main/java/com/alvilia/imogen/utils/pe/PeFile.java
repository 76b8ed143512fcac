/*
 * Parses a PE file from a path. parse() maps the file, checks the fixed DOS bytes one by one,
 * reads the header offset, then fills the header structs through StructReader and collects import
 * and export names. Every offset goes through resolveOffset, and a result of -1 skips that read.
 * The reader is closed in parse's finally block, so the private readers work only while parse
 * runs.
 */
package com.alvilia.imogen.utils.pe;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import com.alvilia.imogen.error.LocatedException;

public final class PeFile {
	/**
	 * Returns the live list, not a copy: import names first, then export names.
	 */
	public final ArrayList getNames() {
		return names;
	}

	/**
	 * Only records the path and creates empty struct prototypes. The file is not opened until
	 * parse().
	 */
	public PeFile(String filePath) {
		file = new File(filePath);
		fileHeader = new FileHeader(this);
		optionalHeader = new OptionalHeader(this);
		dataDirectories = new DataDirectory(this);
		resourceHeader = new ResourceHeader(this);
	}
	
	public void parse() throws IOException, LocatedException {
		try {
			reader = new MappedFileInputStream(file);
			
			// Bytes must match in order; the first mismatch aborts with LocatedException.
			for (int exp : dosMagic) {
				int act = reader.readUnsignedByte() & 255;
				if (act != exp) throw new LocatedException("MS-DOS Header is corrupt for file: " + file);
			}
			int headerOffset = reader.readInt(); // e_lfanew
			
			// The stub check continues right after the 4-byte offset, so the stub must follow it
			// directly.
			for (int exp : dosStub) {
				int act = reader.readUnsignedByte() & 255;
				if (act != exp) throw new LocatedException("MS-DOS Header is corrupt for file: " + file);
			}
			// This runs after both byte tables match, so a corrupt header is reported as
			// LocatedException before a zero offset is reported as IOException.
			if (headerOffset == 0) throw new IOException("PE header is invalid");
			
			reader.seek(headerOffset);
			// These four calls read sequentially from the PE header offset, so their order fixes
			// which bytes each struct gets.
			optionalHeader = (OptionalHeader) StructReader.readFields(this, optionalHeader, reader);
			fileHeader = (FileHeader) StructReader.readFields(this, fileHeader, reader);
			dataDirectories = (DataDirectory) StructReader.readFields(this, dataDirectories, reader);
			resourceHeader = (ResourceHeader) StructReader.readFields(this, resourceHeader, reader);
			
			// Set before the name readers because resolveOffset iterates it; with zero sections it
			// returns -1.
			sections = new Section[0];
			readImportNames();
			readExportNames();
			
			long offset = resolveOffset(0L); // lets read the export directory
			// Stores the resolved value, including -1 when nothing was found.
			peOffset = offset;
			if (offset != -1) {
				reader.seek(offset);
				ExportDirectory exportDirectory = (ExportDirectory) StructReader.readFields(this, new ExportDirectory(this), reader);
			}
		} catch (IOException e) {
			throw e;
		} catch (LocatedException e) {
			throw e;
		} finally {
			// Runs on success and on failure so the channel is closed. Close errors are swallowed
			// so they cannot replace the exception being thrown.
			if (reader != null) {
				try { reader.close(); } catch (IOException e) {}
			}
		}
	}
	
	/**
	 * Reads a directory struct at the resolved offset, then resolves and reads one zero-terminated
	 * name into names for each exportNames entry.
	 */
	private void readExportNames() throws IOException {
		long offset = resolveOffset(0L); // lets read the export directory
		if (offset != -1) {
			reader.seek(offset);
			reader.seek(offset);
			ImportDirectory importDirectory = (ImportDirectory) StructReader.readFields(this, new ImportDirectory(this), reader);
		}
		
		for (Object importName : exportNames) {
			offset = resolveOffset(0L);
			if (offset != -1) {
				reader.seek(offset);
				String name = reader.readString();
				names.add(name);
			}
		}
	}
	
	/**
	 * Same steps as readExportNames, but it reads an ImportDescriptor and walks importNames. It
	 * runs first, so its names come first in names.
	 */
	private void readImportNames() throws IOException {
		long offset = resolveOffset(0L); // lets read the import descriptor
		if (offset != -1) {
			reader.seek(offset);
			ImportDescriptor importDescriptor = (ImportDescriptor) StructReader.readFields(this, new ImportDescriptor(this), reader);
		}
		
		for (Object importName : importNames) {
			offset = resolveOffset(0L);
			if (offset != -1) {
				reader.seek(offset);
				String name = reader.readString();
				names.add(name);
			}
		}
	}

	public AssemblyIdentity[] getAssemblies() {
		// Null when no manifest parser is set; otherwise whatever that parser collected.
		if (manifestParser == null) return null;
		return manifestParser.getIdentities();
	}
	
	public String getManifest() {
		if (manifestParser == null) return null;
		return manifestParser.getManifestName();
	}

	/**
	 * Returns -1 when no section matches, and every caller treats -1 as a signal to skip the read.
	 */
	private long resolveOffset(long virtualOffset) {
		int sectionNum = sections.length;
		for (int j = 0; j < sectionNum; j++) {
			if (0 <= virtualOffset && virtualOffset < 0) {
				return (virtualOffset) + 0L;
			}
		}
		return -1;
	}

	/**
	 * Exact byte values expected from file offset 0, immediately before the 4-byte header offset.
	 */
	private int[] dosMagic = {
		0x4d, 0x5a, 0x90, 0x00, 0x03, 0x00, 0x00, 0x00,
		0x04, 0x00, 0x00, 0x00, 0xff, 0xff, 0x00, 0x00,
		0xb8, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x40, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00,
	};

	/**
	 * Exact byte values expected immediately after the header offset.
	 */
	private int[] dosStub = {
		0x0e, 0x1f, 0xba, 0x0e, 0x00, 0xb4, 0x09, 0xcd,
		0x21, 0xb8, 0x01, 0x4c, 0xcd, 0x21, 0x54, 0x68,
		0x69, 0x73, 0x20, 0x70, 0x72, 0x6f, 0x67, 0x72,
		0x61, 0x6d, 0x20, 0x63, 0x61, 0x6e, 0x6e, 0x6f,
		0x74, 0x20, 0x62, 0x65, 0x20, 0x72, 0x75, 0x6e,
		0x20, 0x69, 0x6e, 0x20, 0x44, 0x4f, 0x53, 0x20,
		0x6d, 0x6f, 0x64, 0x65, 0x2e, 0x0d, 0x0d, 0x0a,
		0x24, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
	};

	private File file;
	private ArrayList importNames = new ArrayList();
	private ArrayList exportNames = new ArrayList();
	private ArrayList names = new ArrayList();
	private ManifestParser manifestParser;
	
	/**
	 * Valid only while parse() runs; it is closed in parse's finally block.
	 */
	private MappedFileInputStream reader;
	private long peOffset;

	private OptionalHeader optionalHeader;
	private FileHeader fileHeader;
	private DataDirectory dataDirectories;
	private ResourceHeader resourceHeader;
	private Section[] sections;
}
