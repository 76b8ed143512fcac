/*
 * Records the file and line of the XML element an item was read from; construct sets them, and
 * browse adds a "Definition" line only when a file is known. The fields are package-private, so
 * subclasses and cloning code in this package copy them directly.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.imogen.xml.DocumentParser;

import java.util.Collection;

public class SourceLocation implements Browsable {

	String sourceFilename;
	int sourceLine;
	
	
	protected void construct( DocumentParser proc, XmlElement e ) throws LocatedException {
		sourceFilename = e.getFile();
		sourceLine = e.getLine();
	}
	

	public void browse( BuildManager session, Collection children ) {
		if( sourceFilename != null ) {
			children.add( "Definition: " + sourceFilename + ", line " + sourceLine );
		}
	}


	public String getFilename() {
		return sourceFilename;
	}


	public int getSourceLine() {
		return sourceLine;
	}

}
