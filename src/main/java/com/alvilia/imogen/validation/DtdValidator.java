/*
 * Validates XML text against a DTD bundled as a class resource. The DTD is copied once to a
 * temporary file that all instances share. A validating SAX parser checks the text, and each
 * failure becomes the LocatedException recorded by the handler. The handler maps parser line
 * numbers back to sources through lineMap. validate must therefore set lineMap before parsing
 * starts.
 */
package com.alvilia.imogen.validation;

import com.alvilia.imogen.error.LocatedException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class DtdValidator
{
	private final SAXParserFactory factory = SAXParserFactory.newInstance();
	private final String lineSeparator = System.getProperty("line.separator");
	private SAXParser parser = null;
	private ErrorCollectingHandler handler;
	/**
	 * Static, so the DTD is extracted once per process and reused by every instance; the file is
	 * deleted when the JVM exits.
	 */
	private static File dtdFile = null;

	/**
	 * Maps parser line numbers to LineSource entries; the handler reads it during callbacks.
	 */
	HashMap lineMap;
	
	
	private void extractDtd() throws IOException
	{
		// Resolved relative to this class's package.
		BufferedReader br = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("Imogen.dtd")));
		try
		{
			dtdFile = File.createTempFile("imogen", "dtd");
			dtdFile.deleteOnExit();
			BufferedWriter bw = new BufferedWriter(new FileWriter(dtdFile));
			try
			{
				String line = null;
				while ((line = br.readLine()) != null)
					bw.write(line + lineSeparator);
			}
			finally
			{
				bw.close();
			}
		}
		finally
		{
			br.close();
		}
	}
	
	
	public final File getDtdFile() throws IOException
	{
		if (dtdFile == null)
			extractDtd();
		return dtdFile;
	}
	
	
	public DtdValidator()
	{
		// Must be set before newSAXParser is called. The parser is created lazily in validate and
		// reused afterwards.
		factory.setValidating(true);
	}
	
	
	public final void validate(String text, HashMap lm) throws LocatedException 
	{
		lineMap = lm;
		handler = new ErrorCollectingHandler(this);
		
		try
		{
			if (dtdFile == null)
				extractDtd();
			if (parser == null)
				parser = factory.newSAXParser();
			
			StringReader sr = new StringReader(text);
			InputSource is = new InputSource(sr);
			parser.parse(is, handler);
		}
		catch (IOException e)
		{
			throw new LocatedException(e, e.getMessage());
		}
		catch (ParserConfigurationException e)
		{
			throw new LocatedException(e, e.getMessage());
		}
		catch (SAXException e)
		{
			// Handler callbacks record the error before rethrowing, so the recorded
			// LocatedException is thrown in place of the SAX exception.
			throw handler.getError();
		}
	}
}
