package com.alvilia.imogen.builder.browser;

import com.alvilia.imogen.Browsable;
import com.alvilia.imogen.builder.BuildManager;

import java.util.Collection;

/**
 * Creates a browsable that simply provides one item to a collection.
 *
 */
final class ItemBrowsable implements Browsable {

	/** The item to return. */
	private final Browsable item;

	/**
	 * Instantiates a new item browsable.
	 * 
	 * @param tree
	 *            the owning view
	 * @param browsable
	 *            the item to provide
	 */
	ItemBrowsable(AnalysisView tree, Browsable browsable) {
		super();
		this.item = browsable;
	}

	/**
	 * Adds the one item every time it is browsed, so each call to browse on the same list adds
	 * another copy.
	 */
	public final void browse(BuildManager context, Collection list) {
		list.add(this.item);
	}
}
