package com.alvilia.imogen.builder.analysis;

import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.Browsable;
import com.alvilia.imogen.Locatable;
import com.alvilia.imogen.builder.BuildManager;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Is one of the folders that may be within another folder associated with the
 * file workspace for a {@link com.alvilia.imogen.Workspace}.
 *
 * @see       FileBrowserRoot
 */
class FileFolder implements Locatable, Browsable, Comparable
{
  private File directory;

  private TreeSet folders;

  private TreeSet files;

  private String title;

  public FileFolder(File directory, String title)
  {
    this.directory = directory;
    this.title = title;
    folders = new TreeSet();
    files = new TreeSet();
  }

  /**
   * Sub-folders come first, in case-insensitive title order, then files wrapped for browsing.
   */
  public void browse(BuildManager manager, Collection results)
  {
    results.addAll(folders);

    Iterator i = files.iterator();

    while (i.hasNext())
    {
      results.add(new BrowsableWrapper((BuildFile)i.next()));
    }
  }

  /**
   * Sub-folders & files may be added, before they are needed.
   *
   * @param file  the file to add.
   */
  public final void addFile(BuildFile file)
  {
    // A TreeSet without a comparator needs BuildFile to be Comparable; equal files are kept once.
    files.add(file);
  }

  /**
   * The numbers of folders only grows.
   *
   * @param folder  the folder to add.
   */
  public final void addFolder(FileFolder folder)
  {
    // A folder whose title equals an existing one, ignoring case, is not added.
    folders.add(folder);
  }

  @Override
  public String toString()
  {
    return title;
  }

  public final String getBaseName()
  {
    return directory.getAbsolutePath();
  }
  
  /* 
   * @see java.lang.Comparable#compareTo(java.lang.Object)
   */
  public int compareTo(Object other)
  {
    FileFolder folder = (FileFolder)other;
    return String.CASE_INSENSITIVE_ORDER.compare(title, folder.title);
  }
  
  
}
