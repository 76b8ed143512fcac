/*
 * Builds the rows for one group tab: each option whose group matches becomes an OptionEntry whose
 * default is the settings accessor's property of the same name.
 */
package com.alvilia.imogen.ui.options;

import com.alvilia.imogen.CommandOption;
import com.alvilia.imogen.PropertyAccessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class OptionGroup {
	private String title;
	private List entries;
	
	OptionGroup(String prefix, String title, CommandOption[] optionDefs, PropertyAccessor settings, String group) {
		this.title = title + " - " + group;
		this.entries = new ArrayList();
		// Sorts the caller's array in place, so rows follow CommandOption's natural order.
		Arrays.sort(optionDefs);
		for(CommandOption opt : optionDefs) {
			// The help option and Map-typed options get no row.
			if(opt.getName().equals("help"))
				continue;
			if(opt.getType() == Map.class)
				continue;
			Object value = settings.getProperty(opt.getName());
			OptionEntry entry = new OptionEntry(prefix, opt, value == null ? null : value.toString());
			if(opt.getGroup().equals(group))
				this.entries.add(entry);
		}
	}

	@Override
	public final String toString() {
		return title;
	}

	final List getEntries() {
		return entries;
	}
}
