/*
 * Keeps a registry of error scanners, starting with four built-in ones. find matches a name
 * against each scanner's full or simple class name, ignoring case. If nothing matches, it loads
 * the class by name and appends it, and falls back to the no-error scanner on failure.
 */
package com.alvilia.imogen.scanners;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ErrorScanners
{
	private static final ErrorScanners instance = new ErrorScanners();
	
	List errorScanners = new ArrayList();

	public ErrorScanners()
	{
		errorScanners.add(GNUErrors.instance());
		errorScanners.add(MSErrors.instance());
		errorScanners.add(SNCErrors.instance());
		errorScanners.add(NoErrors.instance());
	}
	
	public ErrorScanner find(String className)
	{
		// className must not be null; an empty name selects the no-error scanner.
		if (className.length() == 0)
			return NoErrors.instance();
		
		for (Iterator it = errorScanners.iterator(); it.hasNext(); )
		{
			ErrorScanner errorScanner = (ErrorScanner)it.next();
			String scannerClassName = errorScanner.getClass().getName();
			if (scannerClassName.equalsIgnoreCase(className))
				return errorScanner;
			// With no package, dot is -1 and substring(0) is the whole name, so "gnuerrors"
			// matches both "GNUErrors" and "pkg.GNUErrors".
			int dot = scannerClassName.lastIndexOf('.');
			if (scannerClassName.substring(dot + 1).equalsIgnoreCase(className))
				return errorScanner;
		}
		
		try
		{
			// Class.forName is case-sensitive, unlike the loop above. Once added, the scanner is
			// found by that loop on later calls.
			ErrorScanner errorScanner = (ErrorScanner)Class.forName(className).newInstance();
			errorScanners.add(errorScanner);
			return errorScanner;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return NoErrors.instance();
	}

	public static ErrorScanners instance()
	{
		return instance;
	}
}
