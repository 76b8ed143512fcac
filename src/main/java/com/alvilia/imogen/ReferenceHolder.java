package com.alvilia.imogen;

import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.scanners.ReferenceScanner;

import java.util.Collection;

/**
 * Pairs a build file with the reference set scanned for it.
 */
public class ReferenceHolder implements Browsable
{
	private JobReferenceSet references;
	
	/**
	 * The file from which references are being extracted.
	 */
	private BuildFile file;
	
	/**
	 * The file is returned by getOwner. getScanner instead comes from the reference set, and so
	 * do the browse children and the configuration entry.
	 */
	public ReferenceHolder ( BuildFile file, JobReferenceSet config )
	{
		this.file = file;
		references = config;
	}

	
	public void browse(BuildManager manager, Collection nodes) 
	{
		references.browse( manager, nodes );
	}
	
	public final ReferenceScanner getScanner ()
	{
		return references.getScanner();
	}
	
	public final BuildFile getOwner ()
	{
		return file;
	}
	
	public final BuildContext getConfigurationEntry ()
	{
		return references.getContext();
	}



}
