/*
 * Holds the BuildFiles referenced from one build context, together with the scanner that found
 * them. computeHash folds every file's full path into a CRC-64 and caches it.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.scanners.ReferenceScanner;
import com.alvilia.imogen.utils.Crc64;
import com.alvilia.util.BuildFileSet;

import java.util.Collection;

/**
 * Keeps track of all the files referenced in a build context.  This
 * set is used to compute a hash over them
 *
 */
public final class JobReferenceSet extends BuildFileSet implements Browsable {

	private BuildContext context;
	private ReferenceScanner scanner;
	/**
	 * Zero means not yet computed.
	 */
	private long hash = 0;
	
	public JobReferenceSet(BuildContext context, ReferenceScanner scanner, int size) { 
		super(BuildFile.class, size);
		this.context = context;
		this.scanner = scanner;
	}
	
	public void browse(BuildManager manager, Collection accumulator) {
		accumulator.add(this.scanner);
		accumulator.add(this.context);
		accumulator.add(new NodeCollection("References", this));
	}

	public final long computeHash() {
		// The hash is computed once, so it should be requested only after the set is filled; files
		// added later do not change it.
		if (this.hash == 0) {
			long crc = 0xbeebface;
			// The result depends on the order in which BuildFileSet iterates its files.
			for (final BuildFile file : (Iterable<BuildFile>) this) {
				crc = Crc64.updateCrc(crc, file.getFullPath());
			}
			this.hash = crc;
		}
		return this.hash;
	}
	
	public final ReferenceScanner getScanner() {
		return this.scanner;
	}
	
	public final BuildContext getContext() {
		return this.context;
	}
}
