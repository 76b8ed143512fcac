/*
 * Icon-only column for a WorkersPanel that picks one of the panel's cached images per Host. The
 * width and isNumber arguments are ignored.
 */
package com.alvilia.imogen.builder.dependencies;

import org.eclipse.swt.graphics.Image;

import com.alvilia.imogen.builder.slaves.Host;
import com.alvilia.imogen.ui.ColumnSpec;

final class IconColumn extends ColumnSpec {
	private WorkersPanel owner;
	
	IconColumn(final WorkersPanel owner, final String title, 
			final int width, final boolean isNumber) {
		super(title, 32, false);
		this.owner = owner;
	}

	@Override
	public String getText(final Object connection) {
		return null;
	}
	
	@Override
	public Image getImage(final Object value) {
		Host conn = (Host) value;
		// The checks run in this order, so a host with no workers shows no image, and a host whose
		// workers are all idle shows the hourglass even if it is also timed out.
		if (conn.getWorkerCount() == 0)
			return null;
		if (conn.allIdle())
			return owner.hourglassImage;
		if (conn.isTimedOut())
			return owner.errorImage;
		return owner.lightningImage;
	}

}
