/*
 * Gathers a job's dependencies by running every configured reference preprocessor over every input
 * entry of the job, with all of them writing into one set. construct must run first, because it
 * reads the verbose flag and the references-of children; getDependencies then passes a logger only
 * in verbose mode.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.scanners.IDependencyGenerator;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Collects the dependencies of a job through its reference preprocessors
 */
public class ToolPreprocessor implements Constructible, IDependencyGenerator, Browsable
{
	
	boolean verbose;
	private List inputs;
	
	
	/**
	 * Each preprocessor is called once per input entry, so 2 entries and 3 preprocessors make 6
	 * calls; duplicates collapse in the HashSet. Any failure is rethrown as a LocatedException
	 * that names the job.
	 */
	public Set getDependencies ( DocumentParser parser, Job job ) throws LocatedException
	{
		try
		{
			final Logger2 log = verbose ? Logger2.getInstance() : null;
		
			final Set dependencies = new HashSet( );
			
			for ( final Iterator itConfig = job.getInputList().iterator(); itConfig.hasNext(); )
			{
				final ConfigEntry configEntry = (ConfigEntry) itConfig.next( );
				
				for ( final Iterator itFile = inputs.iterator(); itFile.hasNext(); )
				{
					( ( ReferencePreprocessor ) itFile.next() ).preprocess( dependencies, parser, job, configEntry, log );
				}
			}
			
			return dependencies;
		}
		catch ( final Throwable t )
		{
			throw new LocatedException( t, "... whilst getting dependencies of job '" + job.getName() + "'" );
		}
		
	}


	public void construct(DocumentParser parser, Tool t, XmlElement node) throws LocatedException 
	{
		// Falls back to the logger's verbose-rules setting when the attribute is absent.
		verbose = node.getBooleanAttribute( "verbose", Logger2.getInstance( ).isVerboseRules() );
		
		inputs = parser.createElements( ReferencePreprocessor.class, this, node.getChildrenNamed( "references-of" ) );
	}

	public String toString ()
	{
		return "Tool Preprocessor";
	}

	public void browse(BuildManager manager, Collection nodes) {
		nodes.add(new NodeCollection("Inputs", inputs));
	}

	/**
	 * The parent must be a Tool; anything else fails the cast.
	 */
	public void construct(DocumentParser parser, Object parent, XmlElement node) throws LocatedException
	{
		construct( parser, (Tool) parent, node );
	}

}
