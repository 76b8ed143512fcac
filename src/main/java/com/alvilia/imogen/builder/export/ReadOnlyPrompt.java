/*
 * Shows the workspace file list in a dialog and loops until the user settles it. OK asks the
 * owning CheckReadOnlyTask to delete the files and repeats while any remain. Cancel (option 1)
 * ends the loop. Any other result prunes files that have become writable, then shows the dialog
 * again.
 */
package com.alvilia.imogen.builder.export;

import com.alvilia.imogen.Resource;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.dependencies.BuildProgressWindow;
import com.alvilia.imogen.builder.dependencies.ItemListDialog;

import java.util.Iterator;

final class ReadOnlyPrompt implements Runnable
{
    private CheckReadOnlyTask owner;
    private final BuildProgressWindow window;
    private final Workspace buildContext;

    ReadOnlyPrompt(CheckReadOnlyTask owner, BuildProgressWindow window, Workspace buildContext)
    {
        this.owner = owner;
        this.window = window;
        this.buildContext = buildContext;
    }

    public final void run()
    {
        boolean display = true;
        // The loop ends only after OK leaves the file list empty, or on Cancel.
        while (display)
        {
            int option = new ItemListDialog(window.getFrame(), "Read-only Intermediates Found",
                    "The following files need to be built but are read-only.\n\nChoose OK to delete them, or Cancel to abort build.",
                    buildContext.getFileList(), 4, true).showDialog();

            // Okay
            if (option == 0)
            {
                String errors = owner.deleteReadOnlyFiles(buildContext);
                // Success is judged by the list being empty, not by the returned text; while
                // entries remain, the errors are shown and the dialog reappears.
                if (buildContext.getFileList().size() != 0)
                {
                    org.a.a.c.q.b(window.getFrame(), "Read-only Files Could Not Be Deleted", errors.toString());
                }
                else
                {
                    display = false;
                }
            }
            // Any other option: drop the files that have become writable and ask again
            else if (option != 1)
            {
                // iterator.remove lets entries be dropped during the walk, so the next dialog
                // lists only files that are still not writable.
                Iterator<Resource> iterator = buildContext.getFileList().iterator();
                while (iterator.hasNext())
                {
                    Resource fileResource = iterator.next();
                    // canWrite is checked on each resource's underlying File at the moment of this
                    // pass.
                    if (fileResource.getFile().canWrite())
                    {
                        iterator.remove();
                    }
                }
            }
            // Cancel
            else
            {
                display = false;
            }
        }
    }
}
