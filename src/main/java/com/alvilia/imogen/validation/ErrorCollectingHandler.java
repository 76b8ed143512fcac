package com.alvilia.imogen.validation;

import com.alvilia.imogen.error.LocatedException;
import com.alvilia.util.LineSource;

import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Turns each parser warning or error into a LocatedException that points at the originating
 * source line. It then rethrows, so parsing stops at the first problem, warnings included.
 */
final class ErrorCollectingHandler extends DefaultHandler
{
	private LocatedException error = null;
	private DtdValidator validator;
	
	ErrorCollectingHandler(DtdValidator validator)
	{
		this.validator = validator;
	}
	
	public final LocatedException getError()
	{
		return error;
	}
	
	@Override
	public final void warning(SAXParseException e) throws SAXParseException
	{
		recordError(e);
		throw e;
	}
	
	@Override
	public final void error(SAXParseException e) throws SAXParseException
	{
		recordError(e);
		throw e;
	}
	
	@Override
	public final void fatalError(SAXParseException e) throws SAXParseException
	{
		recordError(e);
		throw e;
	}
	
	/**
	 * Keys in validator.lineMap are buffer line numbers. When the reported line has no entry, the
	 * exception carries only the translated message.
	 */
	@SuppressWarnings("unchecked") private void recordError(SAXParseException e)
	{
		LineSource ls = (LineSource)validator.lineMap.get(new Integer(e.getLineNumber()));
		if (ls != null)
		{
			int line = (Integer)ls.getLineNumber();
			String source = (String)ls.getSource();
			error = new LocatedException(ErrorMessages.translate(e.getMessage()), source, line);
		}
		else
		{
			error = new LocatedException(ErrorMessages.translate(e.getMessage()));
		}
	}
}
