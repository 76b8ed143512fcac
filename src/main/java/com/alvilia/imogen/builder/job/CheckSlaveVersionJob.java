/*
 * Compares the version reported by the local slave service with the build's own version and, on a
 * mismatch, tries to replace the slave with a slave.jar found beside the imogen jar. The
 * replacement happens automatically when the auto-update option is set, and otherwise only after
 * the user agrees. updateSlave then stops the service, kills any process that remains, runs the
 * installer, restarts the service and polls it for the new version. Under the strict check-slave
 * option, a missing slave or a slave left at the wrong version fails the task with code 3;
 * otherwise these problems are only logged.
 */
package com.alvilia.imogen.builder.job;

import com.alvilia.imogen.BuildInfo;
import com.alvilia.imogen.GlobalOptions;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.ServiceClient;
import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.builder.command.CommandResult;
import com.alvilia.imogen.commands.Tristate;
import com.alvilia.imogen.slave.Installer;
import com.alvilia.imogen.utils.Platform;
import com.alvilia.imogen.utils.StringMap;
import com.alvilia.imogen.utils.SystemInfo;

import java.io.File;
import java.io.IOException;

public final class CheckSlaveVersionJob extends BuildTask
{
     /** Whether the local slave version matched. */
     public static boolean slaveVersionMatched = false;
     
     /** Whether to silently update the slave without querying. */
     private boolean autoUpdateSlave;
     
     /**
      * Constructor.
      */
     public CheckSlaveVersionJob()
     {
          // Read once at construction, so a later change to the global option does not affect this
          // task.
          autoUpdateSlave = GlobalOptions.getInstance().isAutoUpdateSlave();
     }

     /**
      * @see com.alvilia.imogen.builder.job.BuildTask#execute(com.alvilia.imogen.builder.BuildRunner)
      */
     @Override
     public CommandResult execute(BuildRunner runner)
     {
          // Query slave
          StringMap currentVersionInfo = ServiceClient.fetchStatus();
          
          // Check strict mode
          boolean strictMode = ((runner.getOptions()).getCheckSlave() == Tristate.Strict);
          
          // Process
          if (currentVersionInfo != null)
          {
               // Reached only when the slave replied. A null reply is handled by the strict-mode
               // branch at the end and otherwise passes.
               String existingSlaveVersion = (String) currentVersionInfo.get("version");

               // Compare slave version
               if (!existingSlaveVersion.equals(BuildInfo.VERSION))
               {
                    Logger2.getInstance().log("Local slave version " + existingSlaveVersion + " does not match " +
                              BuildInfo.VERSION + ", looking for update");

                    // See if there's an updated slave in the imogen directory
                    String imogenDir = Installer.findSlaveJarPath("build/imogen/imogen.jar");
                    // Swaps the last ten characters, the length of imogen.jar, for slave.jar. If
                    // the returned path ends in imogen.jar, the result is slave.jar in the same
                    // directory.
                    File sourceSlaveJar = new File(imogenDir.substring(0, imogenDir.length() - 10) + "slave.jar");
                    boolean slaveUpdated;
                    if (sourceSlaveJar.exists())
                    {
                         Logger2.getInstance().log("Slave update found at " + sourceSlaveJar);

                         // Look for new version
                         String sourceSlaveVersion = BuildInfo.readVersion(sourceSlaveJar);
                         // A candidate jar with a different version is not installed, since
                         // installing it would still leave a mismatch.
                         if (!sourceSlaveVersion.equals(BuildInfo.VERSION))
                         {
                              Logger2.getInstance().warn(sourceSlaveJar + " wrong version: Was expecting " + 
                                        BuildInfo.VERSION + ", was " + sourceSlaveVersion);
                              slaveUpdated = false;
                         }

                         // Automatically update
                         else if (autoUpdateSlave)
                         {
                              Logger2.getInstance().log("Automatically updating slave...");
                              slaveUpdated = updateSlave(runner, sourceSlaveJar);
                         }
                         else
                         {
                              // Ask user to update
                              if (runner.askUser("Update Slave?", "Your slave is not up-to-date (detected version " +
                                   existingSlaveVersion + ").\n\nDo you want to update to " + BuildInfo.VERSION + "?"))
                              {
                                   slaveUpdated = updateSlave(runner, sourceSlaveJar);
                              }
                              else
                              {
                                   Logger2.getInstance().warn("Slave update not requested.");
                                   slaveUpdated = false;
                              }
                         }
                    }
                    else
                    {
                         Logger2.getInstance().warn("Couldn't find update at " + sourceSlaveJar.getAbsolutePath());
                         slaveUpdated = false;
                    }

                    // If strict, fail if not updated
                    if (!slaveUpdated && strictMode)
                    {
                         return new CommandResult(3, 
                                        "Slave incorrect version and check slave option is set to 'strict'");
                    }
               }
               else
               {
                    // This static flag is set only here and this class never resets it, so once a
                    // match is seen it stays true.
                    slaveVersionMatched = true;
               }
          }
          else if (strictMode)
          {
               return new CommandResult(3, 
                              "No slave detected and check slave option is set to 'strict'");
          }
          
          // Success
          return null;
     }

     /**
      * Stops the local slave, installs the given slave jar and restarts it.
      * 
      * @return whether the restarted slave reports the expected version
      */
     private boolean updateSlave(BuildRunner runner, File sourceSlaveJar)
     {
          // Update workspace
          runner.setProgressTotal(3);
          // The total of three matches the three incrementProgress calls below: before installing,
          // before restarting and before verifying.
          runner.notifyStatus("Updating Local Slave");
          
          // Stop slave
          Logger2.getInstance().notifyListener("Stopping Slave");
          // The service is stopped with the platform's own mechanism: the Windows service
          // controller, or the bundled daemon script under the base directory on macOS and Linux.
          if (Platform.isWin32())
          {
               // Run stop
               Platform.execute("net", "stop imogen");
          }
          else if (Platform.isOsx())
          {
               // Run stop
               Platform.execute(Platform.getPlatformInfo().getBaseDir() + "/bin/ImogenDaemon.osx", "stop");
          }
          else if (Platform.isLinux())
          {
               // Run stop
               Platform.execute(Platform.getPlatformInfo().getBaseDir() + "/bin/ImogenDaemon.linux", "stop");
          }
          else
          {
               Logger2.getInstance().warn("Don't know how to stop the slave on this platform");
          }
          
          // Kill slave
          int waitingCount = 10;
          // The countdown is only decremented while a process id is still reported. That allows at
          // most nine rounds of a 100 ms sleep followed by a kill of the current id, about 0.9 s
          // in all; a reported id of 0 ends the loop at once.
          while (ServiceClient.getServiceProcessId() != 0 && --waitingCount > 0)
          {
               // Sleep for a bit
               try
               {
                    Thread.sleep(100);
               }
               catch (InterruptedException e)
               {
                    e.printStackTrace();
               }
               
               // Get the current PID
               int pid = ServiceClient.getServiceProcessId();
               
               // Kill
               Logger2.getInstance().notifyListener("Killing Slave");
               SystemInfo lib = Platform.getNativeLibrary();
               // Without a native library the process cannot be killed, and the loop just waits
               // out its rounds.
               if (lib != null)
               {
                    lib.killProcessId(pid);
               }
          }
          
          // Install new slave
          runner.incrementProgress();
          Logger2.getInstance().notifyListener("Installing Slave " + BuildInfo.VERSION);
          try
          {
               // Install failures are logged but not returned. The restart and the version poll
               // still run, and the poll's result decides success.
               Installer.main(new String[] { sourceSlaveJar.getAbsolutePath() });
          }
          catch (IOException e)
          {
               Logger2.getInstance().warn("Failed to update slave: " + e.getMessage());
          }
          
          // Run start script
          runner.incrementProgress();
          Logger2.getInstance().notifyListener("Restarting Local Slave");
          if (Platform.isWin32())
          {
               // Run start
               Platform.execute("net", "start imogen");
          }
          else if (Platform.isOsx())
          {
               // Run start
               Platform.execute(Platform.getPlatformInfo().getBaseDir() + "/bin/ImogenDaemon.osx", "start");
          }
          else if (Platform.isLinux())
          {
               // Run start
               Platform.execute(Platform.getPlatformInfo().getBaseDir() + "/bin/ImogenDaemon.linux", "start");
          }
          else
          {
               Logger2.getInstance().warn("Don't know how to start the slave on this platform");
          }
          
          // Verify version
          String existingSlaveVersion;
          runner.incrementProgress();
          Logger2.getInstance().notifyListener("");
          // Polls up to five times, sleeping 50 ms after each unanswered poll and stopping early
          // when the runner is aborted. The first reply decides the result by comparing its
          // version.
          int pollsLeft = 5;
          do
          {
               StringMap currentVersionInfo = ServiceClient.fetchStatus();
               if (currentVersionInfo != null)
               {
                    existingSlaveVersion = (String) currentVersionInfo.get("version");
                    return existingSlaveVersion.equals(BuildInfo.VERSION);
               }
               else
               {
                    try
                    {
                         Thread.sleep(50);
                    }
                    catch (InterruptedException e)
                    {
                         e.printStackTrace();
                    }
               }
          } while (--pollsLeft > 0 && !runner.isAborted());
          // Reached when no reply came within the polls, or after an abort, and treated as a
          // failed update.
          return false;
     }

     /**
      * @see java.lang.Object#toString()
      */
     @Override
     public String toString()
     {
          return "Checking Slave Version";
     }
}
