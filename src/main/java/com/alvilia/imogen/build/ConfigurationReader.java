package com.alvilia.imogen.build;

import com.alvilia.util.XmlLineList;

import java.util.List;

/**
 * Reads the all-targets file: one configuration name per line. Blank lines are skipped and each
 * name is trimmed.
 */
public final class ConfigurationReader
{
	/** The configuration names, in file order. */
	public List configurations;

	public ConfigurationReader(String path)
	{
		XmlLineList lines = new XmlLineList(path);
		lines.trimAll();
		lines.removeBlankLines();
		configurations = lines;
	}
}
