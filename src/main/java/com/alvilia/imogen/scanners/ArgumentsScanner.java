/*
 * Caches one argument scanner per class name in a static map, creating each by reflection the
 * first time it is requested. A null or empty name maps to a shared scanner whose dependency list
 * is null. Callers should go through find so that each name yields a single reused instance.
 */
package com.alvilia.imogen.scanners;

import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.error.BuildRuleException;

import java.util.HashMap;
import java.util.List;

public abstract class ArgumentsScanner 
{
	/**
	 * Keyed by the requested class name, which may be null or empty; only the synchronized find
	 * reads or writes it.
	 */
	static HashMap scanners = new HashMap();
	private static class NullScanner extends ArgumentsScanner
	{
		static ArgumentsScanner instance = new NullScanner();
		private static final long serialVersionUID = 1L;
		private NullScanner()
		{
		}
		@Override
		public List getDependencies(Workspace workspace, String workingDir, String command, String arguments)
		{
			return null;
		}
	}
	
	public abstract List getDependencies(Workspace workspace, String workingDir, String command, String arguments);
	
	
	public synchronized static ArgumentsScanner find(String className) throws BuildRuleException
	{
		ArgumentsScanner scanner = (ArgumentsScanner)scanners.get(className);
		// On a miss the scanner is built once and stored, so later calls with the same name return
		// that same instance.
		if (scanner == null)
		{
			if (className == null || className.length() <= 0)
				scanner = NullScanner.instance;
			else
			{
				try
				{
					// Needs an accessible no-argument constructor; reflection failures are wrapped
					// in BuildRuleException and nothing is cached for that name.
					Class scannerClass = Class.forName(className);
					scanner = (ArgumentsScanner)(scannerClass.newInstance());
				}
				catch (InstantiationException e)
				{
					throw new BuildRuleException(e);
				}
				catch (IllegalAccessException e)
				{
					throw new BuildRuleException(e);
				}
				catch (ClassNotFoundException e)
				{
					throw new BuildRuleException(e);
				}
			}
			// Null and empty names are stored as separate keys, both pointing at the shared null
			// scanner.
			scanners.put(className, scanner);
		}
		return scanner;
	}
}
