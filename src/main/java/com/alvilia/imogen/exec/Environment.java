/*
 * Keeps a sorted map of variables and expands %NAME% references in text against it. A shared
 * instance is filled once from the process environment, and expand uses it while expandWith uses
 * any given instance. Keys starting with reg: are read through the native library instead of the
 * map. findExecutable walks the paths given to setSearchPaths, so that setter must be called
 * first.
 */
package com.alvilia.imogen.exec;

import com.alvilia.imogen.eval.Variables;
import com.alvilia.imogen.utils.Platform;
import com.alvilia.imogen.utils.SystemInfo;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.util.XmlLineList;
import lombok.SneakyThrows;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Environment
{
	private static final Environment INSTANCE;

	/**
	 * Runs at class load and upper-cases every name, matching the upper-cased lookup in
	 * expandReferences.
	 */
	static
	{
		INSTANCE = new Environment();

		for (String name: System.getenv().keySet())
			INSTANCE.setVariable(name.toUpperCase(), System.getenv(name));
	}

	/**
	 * A TreeMap, so getEntries lists variables sorted by name.
	 */
	private final Map variables;

	private String[] entries;
	private String[] searchPaths;

	public Environment()
	{
		super();
		variables = new TreeMap();
	}

	public final Map getVariables()
	{
		return (variables);
	}

	/**
	 * Builds NAME=value strings once and caches them; variables set after the first call are not
	 * in the cached array.
	 */
	public final synchronized String[] getEntries()
	{
		if (entries == null)
		{
			int i = 0;

			entries = new String[variables.size()];

			for (Map.Entry e: (Set<Map.Entry>)variables.entrySet())
				entries[i++] = e.getKey() + "=" + (String)e.getValue();
		}

		return (entries);
	}

	/**
	 * Tries each search path in order; on Windows each directory also tries .exe, .com and .bat
	 * before the next, and a .bat comes back as a cmd.exe /C command. If nothing exists the bare
	 * name is returned unchanged.
	 */
	public final synchronized String findExecutable(String name)
	{
		for (String path: searchPaths)
		{
			String entry = path + File.separator + name;
			File file = new File(entry);
			if (file.exists())
				return (file.toString());

			if (Platform.isWin32())
			{
				file = new File(entry + ".exe");
				if (file.exists())
					return (file.toString());

				file = new File(entry + ".com");
				if (file.exists())
					return (file.toString());

				file = new File(entry + ".bat");
				if (file.exists())
					return ("cmd.exe /C " + file.toString());
			}
		}

		return (name);
	}

	public final String getVariable(String name)
	{
		return ((String)variables.get(name));
	}

	public final void setVariable(String name, String value)
	{
		variables.put(name, value);
	}

	public final void putAll(Map map)
	{
		variables.putAll(map);
	}

	public final void setSearchPaths(String[] searchPaths)
	{
		this.searchPaths = searchPaths;
	}

	@SneakyThrows
	public final String expandReferences(String text) throws LocatedException
	{
		// Text without any % skips the split and is returned as is.
		if (text.indexOf('%') == -1)
			return (text);

		try
		{
			XmlLineList vars = Variables.splitMarkers(text, '%');
			Matcher m;

			// Odd indices of the split list are the names between % markers and are replaced by
			// their values; even indices stay as literal text for the join.
			for (int i = 1; i < vars.size(); i = i + 2)
			{
				String value;
				String key = vars.get(i);
				m = REGISTRY_PATTERN.matcher(key);

				// The match ignores case, and everything after the reg: prefix goes to
				// readProperty.
				if (m.find())
				{
					SystemInfo nativeLibrary = Platform.getNativeLibrary();

					if (nativeLibrary == null)
						throw new LocatedException("Native library not loaded (required for registry access)");

					value = nativeLibrary.readProperty(m.group(1));

					if (value == null)
						throw new LocatedException("Registry key not found: " + key);
				}
				else
				{
					// A missing variable is an error rather than an empty value.
					value = getVariable(key.toUpperCase());
					if (value == null)
						throw new LocatedException("Environment variable not found: " + key);
				}

				vars.replaceLine(i, value);
			}

			return (vars.join(""));
		}
		catch (LocatedException e)
		{
			// Wraps any failure with the text being expanded so the message shows its source.
			throw new LocatedException(e, "... whilst evaluating " + text);
		}
	}

	private static final Pattern	REGISTRY_PATTERN	= Pattern.compile("reg:(.+)", Pattern.CASE_INSENSITIVE);

	public static String expandWith(String text, Environment with) throws LocatedException
	{
		return (with.expandReferences(text));
	}

	public static String expand(String text) throws LocatedException
	{
		return (INSTANCE.expandReferences(text));
	}
}
