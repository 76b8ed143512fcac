/*
 * Finds an SN Systems compiler executable once, when the class loads. It tries the PSP path from
 * SN_PSP_PATH, then the default PSP install, then the PS3 path from SN_PS3_PATH, then the default
 * PS3 install, and keeps the first that exists. If none exists the path is left null, and launch
 * then does nothing.
 */
package com.alvilia.imogen.slave;

import com.alvilia.imogen.io.IoUtils;

import java.io.File;

public final class CompilerLocator
{
	private static final CompilerLocator INSTANCE = new CompilerLocator();

	private File compilerPath;
	
	private CompilerLocator()
	{
		super();

		String pspPath = System.getenv("SN_PSP_PATH");
		if (pspPath != null)
		{
			// Backslash separators are hard-coded, so these paths only make sense on Windows.
			compilerPath = new File(pspPath+"\\bin\\pspsnc.exe");
			if (compilerPath.exists())
				return;
		}
		compilerPath = new File("C:\\Program Files\\SN Systems\\PSP\\bin\\pspsnc.exe");
		if (compilerPath.exists())
			return;

		String ps3Path = System.getenv("SN_PS3_PATH");
		if (ps3Path != null)
		{
			compilerPath = new File(ps3Path+"\\bin\\ps3snc.exe");
			if (compilerPath.exists())
				return;
		}
		compilerPath = new File("C:\\Program Files\\SN Systems\\PS3\\bin\\ps3snc.exe");
		if (compilerPath.exists())
			return;

		// Null marks that no compiler was found.
		compilerPath = null;
	}

	public static CompilerLocator getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Runs the located compiler, if one was found.
	 */
	public final void launch()
	{
		if (compilerPath != null)
			IoUtils.runProcess(null, new String[] { compilerPath.getAbsolutePath() });
	}
}
