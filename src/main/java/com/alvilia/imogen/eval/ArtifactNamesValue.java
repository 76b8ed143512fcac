/*
 * Lists the output settings of every job in a BuildFileSet, building the item list from the set on
 * each evaluate call and then formatting it as a ListValue.
 */
package com.alvilia.imogen.eval;

import com.alvilia.imogen.ConfigEntry;
import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.util.BuildFileSet;

import java.util.ArrayList;
import java.util.Iterator;

public final class ArtifactNamesValue extends ListValue
{
	private BuildFileSet _files;

	public ArtifactNamesValue(BuildFileSet files) {
		super(null);
		this._files = files;
	}

	@Override
	public final String evaluate(DocumentParser parser) {
        items = new ArrayList();
        for (Iterator i = _files.iterator(); i.hasNext();) {
			Job job = (Job) i.next();
			for (Iterator k = job.getOutputList().iterator(); k.hasNext();) {
				ConfigEntry entry = (ConfigEntry) k.next();
				items.add(entry.getSetting());
			}
		}
        String result = super.evaluate(parser);
        // Dropping the list after formatting means each call builds it again from the current
        // jobs.
        items = null;
		return result;
	}
}
