/*
 * Collects references from a text file: each line that starts with ".resolve" after trimming
 * contributes the rest of that line, trimmed, in file order.
 */
package com.alvilia.imogen.scanners;

import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.BuildError;
import com.alvilia.imogen.builder.command.LineWriter;
import com.alvilia.util.XmlLineList;

public class LkScanner extends ReferenceScanner {
	private static final long serialVersionUID = 1L;

	public LkScanner () {
    }

    @Override
    public XmlLineList readReferences(Workspace ws, BuildFile resource, LineWriter lw) {
        // The whole file is loaded as a line list before scanning.
        XmlLineList lkfile = new XmlLineList(resource.getFile());
        XmlLineList refs = new XmlLineList();

        for (int i = 0; i < lkfile.size(); i++) {
            // Trimming first lets indented directives match, and the prefix test also matches
            // longer words beginning with ".resolve".
            String line = lkfile.get(i).trim();
            if (line.startsWith(".resolve")) {
                // 8 is the length of ".resolve".
                line = line.substring(8).trim();
                if (line.length() == 0) {
					// An empty .resolve is logged with its 1-based line number but is still added
					// as a reference.
					Logger2.getInstance().logBuildError(new BuildError(resource.getName(), "Empty .resolve",
															i + 1));
				}
                refs.add(line);
            }
        }

        return refs;
    }

	@Override
	public long getVersion() {
		// Returns a fixed version.
		return 2;
	}	
}
