/*
 * Deletes every zero-length file in the folders of the runner's workspace, logging each path as it
 * goes, and then returns null.
 */
package com.alvilia.imogen.builder.job;

import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.FolderNode;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.builder.command.CommandResult;

import java.io.File;
import java.util.Iterator;

public final class DeleteZeroLengthFilesTask extends BuildTask {

    private Workspace workspace;

    @Override
    public final CommandResult execute(BuildRunner owner) {
        workspace = owner.getContext();
        
        for (Iterator i = workspace.getAllResources().iterator(); i.hasNext();) {
            FolderNode folder = (FolderNode) i.next();
            
            String dirPath = workspace.getDirPath();
			String path = folder.path();
            
            for (Iterator i2 = folder.listFiles(workspace).iterator(); i2.hasNext();) {
                String file = (String) i2.next();
                
                // The path is joined by plain concatenation, so dirPath and each folder path have
                // to end in a separator for the pieces to form a valid path.
                File zeroLengthTest = new File(dirPath + path + file);
                                
                // File.length() also returns 0 for a file that does not exist; in that case
                // delete() simply returns false.
                if (zeroLengthTest.length() == 0) {
                    Logger2.getInstance().log("Deleting " + path + file + " (zero length)");
                    zeroLengthTest.delete();
                }
            }
        }
        
        return null;
    }
    
    @Override
    public final String toString() {
        return "Deleting Zero Length Files";
    }
}
