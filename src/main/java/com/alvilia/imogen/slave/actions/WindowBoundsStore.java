package com.alvilia.imogen.slave.actions;

import com.alvilia.imogen.utils.Platform;
import com.alvilia.util.XmlLineList;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;

/**
 * Loads and saves the bounds of a shell in a config file named after its owner.
 */
public final class WindowBoundsStore {

	private Object owner;

	private Shell shell;

	private int boundsX, boundsY, boundsWidth, boundsHeight;

	public WindowBoundsStore(final Object owner, final Shell shell) {
		this.owner = owner;
		this.shell = shell;
		try {
			XmlLineList f = new XmlLineList(boundsFile());
			// Expects a single line "x,y,width,height", the same format save writes.
			String[] sBounds = f.get(0).split(",");
			if (sBounds.length != 4) {
				throw new RuntimeException("Bad file");
			}
			this.boundsX = Integer.parseInt(sBounds[0]);
			this.boundsY = Integer.parseInt(sBounds[1]);
			this.boundsWidth = Integer.parseInt(sBounds[2]);
			this.boundsHeight = Integer.parseInt(sBounds[3]);
		} catch (Exception e) {
			// Any failure here falls back to 1000x450 at (100,100): a missing file, a field count
			// other than four, or a non-numeric field.
			this.boundsX = 100;
			this.boundsY = 100;
			this.boundsWidth = 1000;
			this.boundsHeight = 450;
		}
		shell.setBounds(boundsX,boundsY,boundsWidth,boundsHeight);
	}

	public final void save() {
		Rectangle r = shell.getBounds();
		this.boundsX = r.x;
		this.boundsY = r.y;
		this.boundsWidth = r.width;
		this.boundsHeight = r.height;

		File f;
		try {
			f = boundsFile();
			// Overwrites the previous file; an I/O failure is only printed.
			PrintWriter w = new PrintWriter(new FileWriter(f));
			w.println(boundsX + "," + boundsY + "," + boundsWidth + "," + boundsHeight);
			w.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return the file to use for saving and loading the bounds
	 */
	private File boundsFile() {
		// Named after the owner's class, for example
		// "com.alvilia.imogen.slave.actions.SlaveDashboard.cfg" in the config directory, so each
		// owner class keeps one set of bounds.
		return new File(Platform.getPlatformInfo().getRootDir(), owner.getClass().getName() + ".cfg");
	}
}
