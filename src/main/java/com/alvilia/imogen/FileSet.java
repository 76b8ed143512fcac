package com.alvilia.imogen;

import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.BuildException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Represents a set of resources. A resource can be named either by its file name, or,
 * with a leading '@', by naming the jobs whose outputs are to be included.
 */
public final class FileSet
	extends		HashSet
{
	/**
	 * Construct a fileset from multiple elements
	 * @param parser the parser used to evaluate the element text
	 * @param projectContext the project context used to resolve names
	 * @param ownerElements the elements naming the files
	 * @throws LocatedException if parsing fails
	 */
	public FileSet(DocumentParser parser, ProjectContext projectContext, List ownerElements) throws LocatedException
	{
		// A null or empty list leaves the set empty.
		if (ownerElements == null || ownerElements.isEmpty())
		{
			return;
		}
		
		Workspace	workspace = projectContext.getRepository();
		String		context = projectContext.getName();
		for (Iterator	i = ownerElements.iterator(); i.hasNext();)
		{
			XmlElement	element = (XmlElement)i.next();
			try
			{
				// Text is evaluated, then trimmed; a blank result adds nothing.
				String	filename = parser.evaluate(element.getText()).trim();
				if (filename.length() > 0)
				{
					// "@name" adds the value of every output of each job that name matches,
					// instead of a file.
					if (filename.charAt(0) == '@')
					{
						for (Iterator	j = projectContext.getProject().getJobSet(filename.substring(1)).iterator(); j.hasNext();)
						{
							for (Iterator	k = ((Job)j.next()).getOutputList().iterator(); k.hasNext();)
							{
								ConfigEntry	value = (ConfigEntry)k.next();
								add(value.getSetting());
							}
						}
					}
					else
					{
						// Create the resource if it's not already present.
						BuildFile	path = workspace.getResource(context + filename);
						if (path == null)
						{
							path = workspace.addResource(context, filename);
						}
						
						// As a HashSet, a resource named twice is kept once, since BuildFile
						// equality uses the lowercased name.
						add(path);
					}
				}
			}
			catch (LocatedException e)
			{
				// Errors are re-raised located at the element that named the file.
				throw new LocatedException(e, element);
			}
			catch (BuildException e)
			{
				throw new LocatedException(e, element);
			}
		}
	}
}
