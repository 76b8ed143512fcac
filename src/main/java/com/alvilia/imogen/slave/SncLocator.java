/*
 * Finds one compiler executable once, at class load, trying two toolchains in turn. For each it
 * looks first under the bin directory named by an environment variable, then at a fixed install
 * path, and the first existing file wins. launch runs the result and does nothing when nothing was
 * found.
 */
package com.alvilia.imogen.slave;

import com.alvilia.imogen.io.StreamUtils;

import java.io.File;

public final class SncLocator {
	
	private static final SncLocator instance = new SncLocator();
	private File executable;
	
	private SncLocator() {
		// Let's try PSP first
		String sncPath = System.getenv("SN_PSP_PATH");
		if (sncPath != null) {
			executable = new File(sncPath + "\\bin\\pspsnc.exe");
			if (executable.exists()) return;
		}
		executable = new File("C:\\Program Files\\SN Systems\\PSP\\bin\\pspsnc.exe");
		if (executable.exists()) return;
		
		// Now let's try PS3
        sncPath = System.getenv("SN_PS3_PATH");
        if (sncPath != null) {
            executable = new File(sncPath + "\\bin\\ps3snc.exe");
            if (executable.exists()) return;
        }
        executable = new File("C:\\Program Files\\SN Systems\\PS3\\bin\\ps3snc.exe");
        if (executable.exists()) return;
        // Null tells launch that no executable exists.
        executable = null;
	}
	
	public static SncLocator getInstance() {
		return instance;
	}
	
	public final void launch() {
		if (executable != null) {
			StreamUtils.runProcess(null, executable.getAbsolutePath());
		}
	}

}
