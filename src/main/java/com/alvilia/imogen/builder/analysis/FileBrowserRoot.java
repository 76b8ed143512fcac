/*
 * Builds an in-memory folder tree over a workspace's resources and serves its top level for
 * browsing. The constructor files each resource under the folder for its directory. folderFor
 * finds that folder in the roots map, keyed by normalised path and seeded with the root under ".",
 * or creates it and, recursing, its missing ancestors.
 */
package com.alvilia.imogen.builder.analysis;

import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.Browsable;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.util.FileUtil;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Is the static root for the tree of folders and files of a
 * {@link Workspace}.
 */
public class FileBrowserRoot implements Browsable
{
  private Map roots;

  private FileFolder rootFolder;

  private Workspace workspace;

  public FileBrowserRoot(Workspace workspace)
  {
    this.workspace = workspace;
    roots = new HashMap();
    roots.put(".", rootFolder = new FileFolder(new File(workspace.getDirPath()),
        "$/"));

    Iterator i = workspace.getResources().iterator();

    while (i.hasNext())
    {
      BuildFile file = (BuildFile)i.next();
      folderFor(FileUtil.directoryName(file.getFullPath())).addFile(file);
    }
  }

  /**
   * Recursion stops only when a parent path's key is already in the map, such as the root key ".".
   */
  private FileFolder folderFor(String sourcePath)
  {
    // Folders are looked up by lower-case path with forward slashes.
    String key = sourcePath.toLowerCase().replace('\\', '/');

    FileFolder folder = (FileFolder)roots.get(key);

    if (folder == null)
    {
      String parentPath = FileUtil.directoryName(sourcePath);
      folder = new FileFolder(new File(workspace.getDirPath() + File.separator
            + sourcePath), FileUtil.baseName(sourcePath));
      // The parent is resolved, and created if needed, before this folder is cached, so every new
      // folder is linked into the tree.
      folderFor(parentPath).addFolder(folder);
      roots.put(key, folder);
    }

    return folder;
  }

  public void browse(BuildManager manager, Collection results)
  {
    // Browsing always starts at the root folder, titled "$/".
    rootFolder.browse(manager, results);
  }

  @Override
  public String toString()
  {
    return "$/";
  }
}
