package com.alvilia.imogen.builder.builtin;

import com.alvilia.imogen.builder.command.FileCopier;

import java.util.ArrayList;

/**
 * Holds list items together with a cursor position.
 */
final class ListState
{
	ListState(FileCopier original)
	{
		// A new state starts empty at index 0 and not yet initialised.
		index = 0;
		hasBeenInitialised = false;
		items = new ArrayList();
		hasBeenInitialised = false;
	}

	// Arrays plus the current iterator position as the current item.
	ArrayList items;
	int index;
	boolean hasBeenInitialised;
}
