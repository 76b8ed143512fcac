/*
 * Derives the directory layout from a PlatformSpec: the user directory with its metadata folder,
 * and the install directory with Slave, Slave/Cache, Slave/Workspace and peers beneath it. The
 * constructor creates only the user directory and its metadata folder; the others are just paths.
 * resolveCache maps a workspace path to its own folder under metadata and moves older data there
 * on first use.
 */
package com.alvilia.imogen.utils;

import com.alvilia.collect.PathUtils;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.utils.arch.base.PlatformSpec;

import java.io.File;
import java.io.IOException;

public class Directories
{
	private final File peersDir;
	private final File rootDir;
	private final File cacheDir;
	private final File slaveDir;
	private final File workspaceDir;
    private final File baseDir;

	public Directories(PlatformSpec spec)
	{
		rootDir = spec.getUserDir();
		
		if (!rootDir.exists())
		{
			// mkdir makes just one level, so the parent of the user directory must already exist.
			rootDir.mkdir();
		}
		
		baseDir = spec.getInstallDir();

		new File(baseDir, "bin");

		slaveDir = new File(baseDir, "Slave");
		cacheDir = new File(slaveDir, "Cache");
		workspaceDir = new File(slaveDir, "Workspace");
        peersDir = new File(baseDir, "peers");
        new File(baseDir, "server");

		getMetadataDir().mkdirs();
	}

	public final File getBaseDir()
	{
		return baseDir;
	}

	public final File getPeersDir()
	{
		return peersDir;
	}

	public final File getRootDir()
	{
		return rootDir;
	}

	public final File getCacheDir()
	{
		return cacheDir;
	}

	public final File getSlaveDir()
	{
		return slaveDir;
	}

	public final File getWorkspaceDir()
	{
		return workspaceDir;
	}

	public String toString()
	{
		return "root=" + rootDir;
	}

	private File getMetadataDir()
	{
		return new File(rootDir, "metadata");
	}

	/**
	 * Translates a canonical path into one where the cache data can be stored.
	 */
    public File resolveCache(String workspacePath) throws IOException
	{
        boolean isNew = false;
		
        // Canonicalizing first makes different spellings of one directory, such as with ".." or a
        // symlink, map to the same metadata folder.
        workspacePath = new File(workspacePath).getCanonicalPath();

		File out = new File(getMetadataDir(), PathUtils.encodePath(workspacePath));
		
		if (!out.exists())
		{
			isNew = true;
			
			// A folder of the same name under the install directory's metadata is moved in before
			// directories are created, so its contents carry over.
			File temp = new File(new File(baseDir, "metadata"), PathUtils.encodePath(workspacePath));
			
			if (temp.exists())
			{
				temp.renameTo(out);
			}
			
			PathUtils.createDirectories(out.getAbsolutePath());
		}
		
		File oldDir = new File(workspacePath + "/.imogen");
		
		// Migration runs only on the call that created the folder: the old .imogen folder loses
		// its *.cache files, the rest is copied in, and the old folder is deleted.
		if (oldDir.exists() && isNew)
		{
			File[] caches = oldDir.listFiles(new WildcardFilter("*.cache"));
			
			for (File file : caches)
			{
				file.delete();
			}
			
			PathUtils.copyDirectory(oldDir, out, Logger2.getInstance().getOutputSink());
			PathUtils.deleteRecursively(oldDir);
		}

        return out;
    }
}
