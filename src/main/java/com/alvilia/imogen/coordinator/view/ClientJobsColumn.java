/*
 * Column showing each slave's job count, used both as the displayed text and as the sort key.
 */
package com.alvilia.imogen.coordinator.view;

import com.alvilia.imogen.coordinator.Slave2;
import com.alvilia.imogen.ui.ColumnDefinition;

/**
 * Column showing the job count.
 */
final class ClientJobsColumn extends ColumnDefinition {
	ClientJobsColumn(ClientTable table, String name, int width) {
		super(name, 60);
	}

	@Override
	public final Comparable getSortValue(Object element) {
		final Slave2 slave = (Slave2) element;
		// The int is boxed as an Integer, which compares numerically, unlike the text form where
		// "10" sorts before "9".
		return slave.getJobCount();
	}

	@Override
	public final String getText(Object element) {
		final Slave2 slave = (Slave2) element;
		return new StringBuilder().append(slave.getJobCount()).toString();
	}
}
