package com.alvilia.imogen.builder.browser;

import com.alvilia.imogen.Browsable;
import com.alvilia.imogen.NamedCollection;
import com.alvilia.imogen.builder.BuildManager;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A filtered view on an underlying collection.
 *
 */
public final class FilterCollection implements Browsable {

	/** The source of underlying objects. */
	private NamedCollection source;

	/** The filter text. */
	private String filterText;

	/**
	 * Instantiates a new filter collection.
	 * 
	 * @param src
	 *            the src
	 */
	FilterCollection(NamedCollection src) {
		super();
		this.source = src;
		this.filterText = "";
	}

	/**
	 * Sets the filter.
	 * 
	 * @param filter
	 *            the new filter
	 */
	final void setFilter(String filter) {
		// filter must not be null. It is stored in lower case so that matching in browse ignores
		// case.
		this.filterText = filter.toLowerCase();
	}

	public final void browse(BuildManager context, Collection array) {
		// An empty filter passes the source straight through, unchanged and in its order.
		if (this.filterText.length() == 0) {
			this.source.browse(context, array);
		} else {
			List all = new LinkedList();
			this.source.browse(context, all);
			for (Iterator i = all.iterator(); i.hasNext();) {
				Object browseable = i.next();
				String description = browseable.toString().toLowerCase();
				// Substring match on toString, ignoring case: filter "Tool" matches "MyToolSet".
				// Kept items stay in source order.
				if (description.contains(this.filterText)) {
					array.add(browseable);
				}
			}
		}
	}

	public final String toString() {
		return "Filter Collection";
	}
}
