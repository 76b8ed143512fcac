/*
 * Works out the directory layout from the platform's user and install directories, and maps any
 * folder path to its own metadata location under the user directory. The constructor fixes every
 * path and creates the user and metadata directories. getMetadataFile also moves metadata left in
 * older locations: under the install directory, or in a ".imogen" folder inside the path itself.
 */
package com.alvilia.imogen.utils;

import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.utils.arch.base.Platform;
import com.alvilia.util.FileUtil;

import java.io.File;
import java.io.IOException;

public abstract class StorageDirectories
{
	private final File rootDir;
	private final File baseDir;
	private final File workspaceDir;
	private final File peersDir;
	private final File slaveDir;
	private final File cacheDir;

	public StorageDirectories(final Platform platform)
	{
		rootDir = platform.getUserDir();
		// mkdir creates only the last level, so the platform's parent directory must already
		// exist.
		if (!rootDir.exists())
			rootDir.mkdir();

        baseDir = platform.getInstallDir();
		final File binDir = new File(baseDir, "bin");
		slaveDir = new File(baseDir, "Slave");
		cacheDir = new File(slaveDir, "Cache");
		workspaceDir = new File(slaveDir, "Workspace");
		peersDir = new File(baseDir, "peers");
		final File serverdir = new File(baseDir, "server");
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

    /**
     * The user's own directory, where window and table settings are kept.
     */
    public final File getConfigDir()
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

    public File getMetadataFile(String canonicalPath)
    {
        // Canonicalising first makes different spellings of one folder share a file; if it fails,
        // the absolute path is used instead.
        try
        {
            canonicalPath = new File(canonicalPath).getCanonicalPath();
        }
        catch (IOException e)
        {
            canonicalPath = new File(canonicalPath).getAbsolutePath();
        }

        final File newFile = new File(getMetadataDir(), FileUtil.encodeName(canonicalPath));
        boolean needToMigrate = !newFile.exists();
        try
        {
            // Runs only the first time a path is asked for: for /projects/a, a same-named file in
            // the install directory's metadata folder is renamed into place if it exists.
            if (needToMigrate)
            {
                // Can we just rename the file?
                final File oldFile = new File(new File(baseDir, "metadata"), FileUtil.encodeName(canonicalPath));
                if (oldFile.exists())
                    oldFile.renameTo(newFile);

                FileUtil.ensureDirectory(newFile.getAbsolutePath());
            }

            final File oldDir = new File(canonicalPath + "/.imogen");
            // The legacy .imogen folder is merged only when the new file did not exist before this
            // call.
            if (!oldDir.exists() || !needToMigrate)
                return newFile;

            // Delete any old cache files
            final File[] oldCacheFiles = oldDir.listFiles(new WildcardFilter("*.cache"));
            for (final File element : oldCacheFiles)
                element.delete();

            FileUtil.copyDirectory(oldDir, newFile, Logger2.getInstance().getOutput());
            FileUtil.deleteRecursively(oldDir);
        }
        catch (final Exception e)
        {
            // Any failure is only logged, and the new location is returned either way.
            Logger2.getInstance().warn("Moving/upgrading old metadata failed: " + e);
        }

        return newFile;
    }
}
