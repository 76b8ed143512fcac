package com.alvilia.imogen;

import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;

import java.util.Collection;

/**
 * Base class for Imogen elements that record the file and line
 * at which they were declared.
 *
 *
 */
public class SourceLocated implements Browsable
	{
	/** Filename where section was declared. */
	String							sourceFilename;

	/** Line that section started on. */
	int								sourceLine;



	/**
	 * Construct a source locator with the line/column of the
	 * current tag.
	 *
	 */
	protected void construct(DocumentParser parser, XmlElement element) throws LocatedException
		{
		// These record where the element was declared, so that errors and browse views can point
		// back to the file and line.
		this.sourceFilename=element.getFile();
		this.sourceLine=element.getLine();
		}



	/**
	 * Add a definition entry to a browse view.
	 * @param context Workspace target
	 * @param list   Output for view
	 */
	public void browse(BuildManager context, Collection list)
		{
		// Nothing is listed until construct has set the filename.
		if (this.sourceFilename!=null)
			{
			// Add "Definition: composite-settings, line 3" etc.
			list.add("Definition: "+this.sourceFilename+", line "+this.sourceLine);
			}
		}

	/**
	 * @return the filename of the source
	 */
	public String getFilename()
		{
		// This is null until construct has run.
		return sourceFilename;
		}

	/**
	 * @return the line number within source
	 */
	public int getSourceLine()
		{
		return sourceLine;
		}
	}
