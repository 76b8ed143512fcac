package com.alvilia.imogen.validation;

import com.alvilia.imogen.error.LocatedException;
import com.alvilia.util.LineSource;

import java.io.IOException;
import java.util.HashMap;

public final class ValidatingBuffer
{
	private HashMap lineSources = new HashMap();
	private int lineCount = 0;
	private StringBuffer buffer = new StringBuffer();
	private DtdValidator validator;
	private String lineSeparator = System.getProperty("line.separator");
	
	
	/**
	 * Adds one line-map entry per newline in text, all pointing at source and ln. Keys start at
	 * 1, matching parser line numbers. Text with no newline adds no entry.
	 */
	public final void appendSource(String text, String source, int ln)
	{
		int p = -1, newlines = 0;
		while ((p = text.indexOf("\n", p+1)) >= 0)
			newlines++;
		for (int i=0; i<newlines; i++)
			lineSources.put(new Integer(++lineCount), new LineSource(source, new Integer(ln)));
		buffer.append(text);
	}
	
	
	public final void appendLine(String text, String source, int ln)
	{
		appendSource(text + lineSeparator, source, ln);
	}

	
	/**
	 * Must run before validate(), which needs the validator. The DOCTYPE is written without a
	 * newline, so it shares buffer line 1 with the first appended text and the line numbering
	 * stays aligned.
	 */
	public final void startDoctype(String root) throws LocatedException
	{
		validator = new DtdValidator();
		try
		{
			buffer.append("<!DOCTYPE " + root + " SYSTEM \"" + validator.getDtdFile().toURI() + "\">");
			validator.getDtdFile();
		}
		catch (IOException e)
		{
			e.getMessage();
			throw new LocatedException(e.toString());
		}
	}


	public final void validate() throws LocatedException
	{
		validator.validate(buffer.toString(), lineSources);
	}
}
