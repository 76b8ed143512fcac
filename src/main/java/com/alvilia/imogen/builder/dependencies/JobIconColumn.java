/*
 * Icon column for a JobStatusView. An idle Worker shows the owner's hourglass image and any other
 * Worker the lightning image, and getText returns null for every row. The width argument is
 * ignored and the column is 40 wide.
 */
package com.alvilia.imogen.builder.dependencies;

import org.eclipse.swt.graphics.Image;

import com.alvilia.imogen.builder.slaves.Worker;
import com.alvilia.imogen.ui.ColumnSpec;

final class JobIconColumn extends ColumnSpec {
	JobIconColumn(final JobStatusView owner, final String title,
			final int width) {
		super(title, 40);
		this.owner = owner;
	}
	
	@Override
	public Image getImage(final Object value) {
		Worker conn = (Worker) value;
		if (conn.isIdle())
			return owner.hourglassImage;
		return owner.lightningImage;
	}
	
	public String getText(final Object value) {
		return null;
	}
	
	private JobStatusView owner;
}
