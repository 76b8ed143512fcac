/*
 * Presents a target build file under another path: existence, limit and file come from the target,
 * and refreshing the timestamp does nothing.
 */
package com.alvilia.imogen;

import java.io.File;

final class AliasBuildFile extends BuildFile
{
	private BuildFile target;

	AliasBuildFile(Workspace outer, Workspace root, BuildFile target,
			String alias)
	{
		super(root, alias);
		this.target = target;
	}

	public final void updateTimestamp()
	{
	}

	public final boolean exists()
	{
		return target.exists();
	}

	public final Long getLimit()
	{
		return target.getLimit();
	}

	public final File getFile()
	{
		return target.getFile();
	}
}
