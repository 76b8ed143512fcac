/*
 * Holds one file set entry: a path, or a wildcard pattern when a directory is given, plus a tag
 * and intermediate, optional and recurse flags. parseFileSets builds one entry per non-blank line
 * of each element's text. The cloning constructor resolves path and directory through the parser
 * for a job, and BuildTool.resolveFiles reads the fields back. Ordering compares paths only.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.imogen.xml.DocumentParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Grouped filenames
 */
public final class FileSet2 implements Constructible,Serializable,Comparable {

	private String path,tag;
	private boolean intermediate,optional;
	
	private String directory;
	private boolean recurse;
	
	
	public FileSet2() {}

	
	public FileSet2( String path, String tag, boolean intermediate, boolean optional, String directory, boolean recurse ) {
		super();
		
		// Backslashes become forward slashes only in this constructor; construct and the cloning
		// constructor keep the path as given.
		this.path = path.replace('\\','/');
		this.tag = tag;
		this.intermediate = intermediate;
		this.optional = optional;
		
		this.directory = directory;
		this.recurse = recurse;
	}


	/**
	 * Clone constructor
	 * @param proc
	 * @param toClone
	 * @throws LocatedException
	 */
	public FileSet2( DocumentParser proc, FileSet2 toClone ) throws LocatedException {
		super();

		this.path = proc.resolveValue( "job", toClone.path );
		this.tag = toClone.tag;
		this.intermediate = toClone.intermediate;
		this.optional = toClone.optional;
		
		// A null directory stays null, because null is what marks a plain file list rather than a
		// wildcard search.
		this.directory = toClone.directory==null ? null : proc.resolveValue( "job", toClone.directory );
		this.recurse = toClone.recurse;
	}


	public final String getPath() {
		return path;
	}

	
	public final boolean isOptional() {
		return optional;
	}


	/**
	 * Parse a list of XmlElements specifying file sets to return a list
	 * of FileSet2 objects defining those sets.
	 * 
	 * @param fileSetElements
	 * @param defaultTag
	 * @return
	 * @throws LocatedException
	 */
	public static List/*<FileSet2>*/ parseFileSets( List/*<XmlElement>*/ fileSetElements, String defaultTag ) throws LocatedException {
		List result = new ArrayList();
		for( Iterator it=fileSetElements.iterator(); it.hasNext(); ) {
			XmlElement e = (XmlElement)it.next();

			// These settings apply to every line of the element; the name defaults to defaultTag.
			String tag = e.getAttribute( "name", defaultTag );
			boolean intermediate = e.getBooleanAttribute( "intermediate", false );
			boolean optional = e.getBooleanAttribute( "optional", false );
			String directory = e.getAttribute( "directory", null );
			boolean recurse = e.getBooleanAttribute( "recurse", false  );
			// Both recurse and wildcards need a directory, because only entries with a directory
			// are searched by pattern.
			if( recurse && directory == null ) {
				throw new LocatedException( "Attribute 'recurse' only valid if 'directory' specified", e );
			}
			
			// Text "a.h\n\n  b.h " gives two entries, a.h and b.h; blank lines are skipped.
			for( String line : e.getText().split("\n") ) {
				line = line.trim();
				if( line.length() > 0 ) {
					if( line.contains("*") && directory == null ) {
						throw new LocatedException( "Wildcard only valid if 'directory' specified", e );
					}
					
					result.add( new FileSet2( line, tag, intermediate, optional, directory, recurse ) );
				}
			}
		}
		return result;
	}
	

	@Override
	public final String toString() {
		if( directory == null ) return path;
		return directory + "/" + path + (recurse ? " (recursive)" : "");
	}


	public final String getDirectory() {
		return directory;
	}


	public final boolean isRecurse() {
		return recurse;
	}

	
	public final void construct( DocumentParser proc, Object container, XmlElement e ) throws LocatedException {
		this.path = e.getText();
		// Unlike parseFileSets, the tag defaults to "" here and no recurse or wildcard checks are
		// made.
		this.tag = e.getAttribute( "name", "" );
		this.intermediate = e.getBooleanAttribute( "intermediate", false );
		this.optional = e.getBooleanAttribute( "optional", false );
		this.directory = e.getAttribute( "directory", null );
		this.recurse = e.getBooleanAttribute( "recurse", false );
	}
	

	public final int compareTo( Object o ) {
		FileSet2 other = (FileSet2)o;
		// Only the path is compared, so two entries with the same path but different directories
		// compare as equal.
		return path.compareTo( other.path );
	}

}
