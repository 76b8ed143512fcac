/*
 * Walks every workspace directory node and deletes each listed file whose length is zero. It logs
 * the path relative to the workspace and ignores the result of each delete.
 */
package com.alvilia.imogen.builder.export;

import com.alvilia.imogen.DirectoryNode;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.Builder;

import java.io.File;

public final class ZeroLengthFileDeleter extends BuildTask
{
    private Workspace context;

    @Override
    public final String execute(Builder builder)
    {
        context = builder.getWorkspace();
        for (DirectoryNode dir : context.getDirectories())
        {
            String dirPath = context.getWorkspacePath();
            String dirName = dir.getPath();
            for (String leaf: dir.listFiles2(context))
            {
                // Paths are built by plain concatenation, so the workspace path, directory path
                // and leaf must already carry their separators.
                File file = new File(dirPath + dirName + leaf);
                // File.length() also returns 0 for a file that does not exist, so such a path is
                // logged and delete finds nothing to remove.
                if (file.length() == 0)
                {
                    Logger2.getInstance().print("Deleting " + dirName + leaf + " (zero length)");
                    file.delete();
                }
            }
        }
        return null;
    }

    @Override
    public final String toString()
    {
        return "Deleting Zero Length Files";
    }
}
