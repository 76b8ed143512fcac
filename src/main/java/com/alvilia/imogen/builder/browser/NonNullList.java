package com.alvilia.imogen.builder.browser;

import java.util.ArrayList;

/**
 * A List implementation that ignores all null objects.
 *
 */
final class NonNullList extends ArrayList {

	/**
	 * Instantiates a new non null list.
	 * 
	 * @param viewer
	 *            the viewer the list is made for (not used)
	 */
	NonNullList(ObjectTreeViewer viewer) {}

	/**
	 * Only this single-argument add drops nulls. addAll and add(int, Object) are not overridden
	 * and still accept them.
	 */
	public final boolean add(Object element) {
		if (element == null) return false;
		return super.add(element);
	}
}
