/*
 * Runs the prompt shown when files that need building are read-only, looping until the user's
 * choice lets it finish. The dialog lists the workspace's tracked resources. OK deletes them
 * through CheckReadOnlyTask.deleteFiles, Cancel ends the prompt, and any other result rechecks
 * each file and shows the dialog again with the shortened list.
 */
package com.alvilia.imogen.builder.job;

import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.panel.BuildProgressWindow;
import com.alvilia.imogen.builder.panel.ListDialog;

import java.util.Iterator;

final class ReadOnlyPromptTask implements Runnable
{
     private CheckReadOnlyTask owner;
     private final BuildProgressWindow window;
     private final Workspace workspace;
     
     ReadOnlyPromptTask(CheckReadOnlyTask owner, BuildProgressWindow window, Workspace workspace)
     {
          this.owner = owner;
          this.window = window;
          this.workspace = workspace;
     }

     public void run()
     {
          do
          {
               // Prompt to cancel
               int selected = 
                    new ListDialog(window.getShell(), "Read-only Intermediates Found",
                         "The following files need to be built but are read-only." +
                         "\n\nChoose OK to delete them, or Cancel to abort build.",
                         workspace.getTrackedResources(), 
                         4, true).open();
               
               // Delete (OK)
               if (selected == 0)
               {
                    // List changes
                    String fileList = CheckReadOnlyTask.deleteFiles(workspace);
                    
                    // Delete read only files
                    if (workspace.getTrackedResources().size() != 0)
                    {
                         // Some files are still tracked after deleteFiles, so the text it returned
                         // is shown and the loop prompts again.
                         org.eclipse.jface.dialogs.MessageDialog.openError(
                                   window.getShell(), 
                                   "Read-only Files Could Not Be Deleted", fileList.toString());
                    }
                    else
                    {
                         // The prompt only ends this way once deletion leaves no tracked resource.
                         break;
                    }
               }
               // Abort (Cancel)
               else if (selected == 1)
               {
                    // Cancel ends the prompt without changing the tracked list.
                    break;
               }
               else
               {
                    for (Iterator j = workspace.getTrackedResources().iterator(); j.hasNext(); )
                    {
                         // Check file again
                         BuildFile buildFile = (BuildFile) j.next();
                         buildFile.invalidate();
                         // Removing through the iterator shrinks the workspace's tracked
                         // collection itself, so the next dialog lists only files that still exist
                         // and are not writable.
                         if (!buildFile.getFile().exists() || buildFile.getFile().canWrite())
                         {
                              // If it was deleted or now isn't read-only then remove
                              j.remove();
                         }       
                    }
               }
          }
          while (true);
     }
}
