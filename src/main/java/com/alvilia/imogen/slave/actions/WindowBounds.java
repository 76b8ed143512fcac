/*
 * Restores and saves a shell's position and size in a one-line cfg file named after the owner's
 * class. The constructor reads the first line as x,y,width,height and applies it to the shell, and
 * saveBounds writes the shell's current bounds back in the same format.
 */
package com.alvilia.imogen.slave.actions;

import com.alvilia.util.XmlLineList;
import com.alvilia.imogen.utils.Platform;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;

public final class WindowBounds {
	private Object owner;
	private int x;
	private int y;
	private int width;
	private int height;
	private Shell shell;
	
	public WindowBounds(Object owner, Shell shell) {
		this.owner = owner;
		this.shell = shell;
		
		try {
			XmlLineList in = new XmlLineList(configFile());
			String bounds = in.get(0);
			String[] parts = bounds.split(",");
			if (parts.length != 4) {
				throw new RuntimeException("Bad file");
			}
			x = Integer.parseInt(parts[0]);
			y = Integer.parseInt(parts[1]);
			width = Integer.parseInt(parts[2]);
			height = Integer.parseInt(parts[3]);
		} catch (Exception e) {
			// Any failure, such as a missing file, a wrong field count or a non-number, falls back
			// to position 100,100 with size 1000x450.
			x = 100;
			y = 100;
			width = 1000;
			height = 450;
		}
		shell.setBounds(x, y, width, height);
	}

	public final void saveBounds() {
		Rectangle bounds = shell.getBounds();
		x = bounds.x;
		y = bounds.y;
		width = bounds.width;
		height = bounds.height;
		
		try {
			File file = configFile();
			PrintWriter out = new PrintWriter(new FileWriter(file));
			out.println(x + "," + y + "," + width + "," + height);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private File configFile() {
		// Named after the owner's class, e.g. "com.alvilia.imogen.slave.actions.SlavePanel.cfg", so
		// each owner type keeps its own bounds.
		return new File(Platform.getPlatformInfo().getConfigDir(), owner.getClass().getName() + ".cfg");
	}
}
