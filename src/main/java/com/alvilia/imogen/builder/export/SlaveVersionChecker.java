/*
 * Fetches status settings through StatusClient and compares the reported version with
 * ImogenProperties.VERSION. On a mismatch it looks for slave.jar in the same directory as
 * imogen.jar and checks that jar's own version. It installs the jar automatically or after a
 * yes/no prompt. Installing runs three progress steps: stop, run Installer on the jar, restart. An
 * IOException from fetching or version reading skips the rest, and execute returns null in every
 * path.
 */
package com.alvilia.imogen.builder.export;

import com.alvilia.imogen.GlobalOptions;
import com.alvilia.imogen.ImogenProperties;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.builder.Builder;
import com.alvilia.imogen.builder.StatusClient;
import com.alvilia.imogen.slave.Installer;
import com.alvilia.imogen.utils.Platform;
import com.alvilia.imogen.utils.Settings;

import java.io.File;
import java.io.IOException;

// Checks the version of the locally running slave, if any. Offers to replace it.
public final class SlaveVersionChecker extends BuildTask
{
    /**
     * Read once when the task is created, so later option changes don't affect an existing
     * instance.
     */
    private boolean autoUpdate = GlobalOptions.getInstance().isAutoUpdateSlave();

    @Override
    public final String execute(Builder builder)
    {
        // Check that the version of the slave on this machine matches this version
        try
        {
            // An IOException here ends the whole check via the catch below, leaving the build to
            // go on.
            Settings status = StatusClient.fetchStatus();
            String version = (String) status.get("version");
            // Only a mismatch triggers the update search; an equal version ends the task with
            // nothing done.
            if (!version.equals(ImogenProperties.VERSION))
            {
                Logger2.getInstance().print("Slave version does not match, looking for update");

                // Look for slave.jar next to imogen.jar
                String cPath = Installer.resolvePath("build/imogen/imogen.jar");
                // The last 10 characters, the length of "imogen.jar", are dropped to keep the
                // directory; e.g. "/opt/build/imogen/imogen.jar" becomes
                // "/opt/build/imogen/slave.jar".
                File slavePath = new File(cPath.substring(0, cPath.length() - 10) + "slave.jar");

                if (!slavePath.exists())
                {
                    Logger2.getInstance().warn("Couldn't find update at " + slavePath.getAbsolutePath());
                }
                else
                {
                    Logger2.getInstance().print("Slave update found at " + slavePath);
                    String slaveVersion = ImogenProperties.readVersion(slavePath);
                    // The jar's own version must equal this build's, so a jar that is also out of
                    // step is reported, not installed.
                    if (!slaveVersion.equals(ImogenProperties.VERSION))
                    {
                        Logger2.getInstance().warn(slavePath + " wrong version: Was expecting " + ImogenProperties.VERSION + ", was " + slaveVersion);
                    }
                    else if (autoUpdate)
                    {
                        Logger2.getInstance().print("Automatically updating slave " + slavePath);
                        installUpdate(builder, slavePath);
                    }
                    else
                    {
                        // The message shows the running slave's version taken from the status, not
                        // the jar's version.
                        boolean installUpdate = builder.prompt("Update Slave?", "Your slave is not up-to-date (detected version " + version + ").\n\nDo you want to update to " + ImogenProperties.VERSION + "?");
                        if (installUpdate) installUpdate(builder, slavePath);
                    }
                }
            }
        }
        catch (IOException e)
        {
            // Don't really care if this fails.
        }

        return null;
    }

    @Override
    public final String toString()
    {
        return "Checking Slave Version";
    }

    private static void installUpdate(Builder builder, File slavePath)
    {
        // Three steps: stop, install, restart. Each is followed by advanceProgress even when it
        // only logged a warning.
        builder.setProgressMax(3);

        // Stop the slave on this machine
        builder.setProgressText("Updating Local Slave");
        Logger2.getInstance().forward("Stopping Slave");
        // The stop step calls Platform.scanDirectory with "net" and "stop imogen" only on Windows;
        // other platforms get a warning and continue.
        if (Platform.isWindows())
        {
            Platform.scanDirectory("net", "stop imogen");
        }
        else
        {
            Logger2.getInstance().warn("Don't know how to stop the slave on this platform");
        }
        builder.advanceProgress();

        // Install the update
        Logger2.getInstance().forward("Installing Slave " + ImogenProperties.VERSION);
        try
        {
            // The jar's absolute path is the sole argument; an install failure is logged and the
            // restart step still runs.
            Installer.main(new String[]{slavePath.getAbsolutePath()});
        }
        catch (IOException e)
        {
            Logger2.getInstance().warn("Failed to update slave: " + e.getMessage());
        }
        builder.advanceProgress();

        // Start the slave on this machine
        Logger2.getInstance().forward("Restarting Local Slave");
        // Restart mirrors the stop step: Windows only, otherwise a warning.
        if (Platform.isWindows())
        {
            Platform.scanDirectory("net", "start imogen");
        }
        else
        {
            Logger2.getInstance().warn("Don't know how to start the slave on this platform");
        }
        builder.advanceProgress();
        Logger2.getInstance().forward("");
    }
}
