package com.alvilia.imogen.slave.tray;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alvilia.imogen.BuildInfo;
import com.alvilia.imogen.ProgramRun;
import com.alvilia.imogen.commands.StartSlave;
import com.alvilia.imogen.slave.SlaveMessage;

/**
 * StartSlave --monitor, each window opened through its item of the tray menu (jobs 37-45), as the
 * user clicks it; the orders go to the {@link com.alvilia.imogen.WindowProbe} of the slave's JVM.
 */
class TrayWindowsTest {

    @TempDir
    Path tmp;

    ProgramRun startSlave(Map<String, String> env) throws Exception {
        ProgramRun slave = new ProgramRun(env, tmp.resolve("home"), tmp, true, StartSlave.class, "--monitor",
            "--remoteAdmin=false", "--team=e2e", "--localCache=" + tmp.resolve("cache"),
            "--localWorkspace=" + tmp.resolve("workspace"));
        slave.await("TRAY ", 60);
        return slave;
    }

    /** Selects the tray menu item until the expected line shows (items wait for the slave's state). */
    static String menu(ProgramRun slave, String item, String expected) throws Exception {
        for (int tries = 0; tries < 20; tries++) {
            slave.send("MENU " + item);
            Thread.sleep(1000);
            for (String line : slave.output().split("\n"))
                if (line.startsWith(expected))
                    return line;
        }
        return fail("No '" + expected + "' after " + item + ":\n" + slave.output());
    }

    @Test
    void statusShowsTheSlave() throws Exception {
        try (ProgramRun slave = startSlave(Map.of())) {
            menu(slave, "Status", "SHELL Status");
            slave.send("DUMP");
            slave.await("TEXT Status: Protocol Version " + BuildInfo.VERSION, 10);
        }
    }

    /** A boolean option toggles on double-click, and OK saves it to user.settings. */
    @Test
    void controlPanelSavesTheUserSettings() throws Exception {
        try (ProgramRun slave = startSlave(Map.of())) {
            menu(slave, "Control Panel", "SHELL Imogen Control Panel");
            slave.send("OPEN Auto Update Slave");
            slave.send("PRESS OK");
            Path settings = tmp.resolve("home/.imogen/user.settings");
            for (int i = 0; i < 20 && !Files.readString(settings).contains("global.autoUpdateSlave=true"); i++)
                Thread.sleep(500);
            assertTrue(Files.readString(settings).contains("global.autoUpdateSlave=true"), slave.output());
        }
    }

    @Test
    void peersWindowOpens() throws Exception {
        try (ProgramRun slave = startSlave(Map.of())) {
            menu(slave, "Peers", "SHELL Imogen Peers");
        }
    }

    /** The viewer shows slave.log (in the install's Slave folder, which the wrapper writes) and follows it. */
    @Test
    void viewLogShowsAndFollowsTheSlaveLog() throws Exception {
        Path log = Path.of("/usr/local/imogen/Slave/slave.log");
        boolean ours = !Files.exists(log);
        if (ours)
            Files.writeString(Files.createDirectories(log.getParent()).resolve("slave.log"), "first line\n");
        try (ProgramRun slave = startSlave(Map.of())) {
            menu(slave, "View Log", "SHELL Log Viewer");
            String first = Files.readAllLines(log).get(0);
            slave.send("DUMP");
            assertTrue(slave.await("TEXT Log Viewer: " + first, 10).length() > 0);
            if (ours) {
                Files.writeString(log, "second line\n", java.nio.file.StandardOpenOption.APPEND);
                Thread.sleep(1000);
                slave.send("DUMP");
                slave.await("TEXT Log Viewer: first line second line", 10);
            }
        } finally {
            if (ours)
                Files.deleteIfExists(log);
        }
    }

    /**
     * Check Cache (enabled while paused; a slave without the native library starts disabled, that
     * is paused) finds the cache file whose name is not its checksum.
     */
    @Test
    void checkCacheFindsTheCorruptFile() throws Exception {
        Files.writeString(Files.createDirectories(tmp.resolve("cache")).resolve("1234abcd.0"), "not 1234abcd\n");
        try (ProgramRun slave = startSlave(Map.of())) {
            menu(slave, "Check Cache", "SHELL Corrupt Files Found!");
        }
    }

    /** Documentation ▸ Wiki hands the address to the desktop's opener (here a script that notes it). */
    @Test
    void helpLinkOpensTheWikiAddress() throws Exception {
        Path bin = Files.createDirectories(tmp.resolve("bin"));
        Path opener = Files.writeString(bin.resolve("gnome-open"), "#!/bin/sh\necho \"$@\" > " + tmp.resolve("url") + "\n");
        opener.toFile().setExecutable(true);
        try (ProgramRun slave = startSlave(Map.of("PATH", bin + ":" + System.getenv("PATH")))) {
            slave.send("MENU Documentation/Wiki");
            for (int i = 0; i < 20 && !Files.exists(tmp.resolve("url")); i++)
                Thread.sleep(500);
            Thread.sleep(500);
            assertEquals("http://wiki.example/confluence/display/tool/Home\n", Files.readString(tmp.resolve("url")), slave.output());
        }
    }

    @Test
    void quitEndsTheSlave() throws Exception {
        try (ProgramRun slave = startSlave(Map.of())) {
            slave.send("MENU Quit");
            assertEquals(0, slave.exitCode(60), slave.output());
        }
    }

    /**
     * A message sent to the slave over JMX (the slave's remoteAdmin, JMXMP 5555) pops up with its
     * body; the Reply goes back to the sender's address, here the same slave, which shows it.
     */
    @Test
    void messagePopsUpAndReplyGoesToTheSender() throws Exception {
        int httpPort;
        try (ServerSocket free = new ServerSocket(0)) {
            httpPort = free.getLocalPort();
        }
        try (ProgramRun slave = new ProgramRun(tmp.resolve("home"), tmp, true, StartSlave.class, "--monitor",
                "--remoteAdminPort=" + httpPort, "--team=e2e", "--localCache=" + tmp.resolve("cache"),
                "--localWorkspace=" + tmp.resolve("workspace"))) {
            slave.await("TRAY ", 60);
            SlaveMessage message = new SlaveMessage("tester", InetAddress.getByName("127.0.0.1"), "hello slave");
            JMXConnector connector = null;
            for (int i = 0; connector == null; i++) {
                try {
                    connector = JMXConnectorFactory.connect(new JMXServiceURL("jmxmp", "127.0.0.1", 5555));
                } catch (IOException notYet) {
                    if (i > 60)
                        throw notYet;
                    Thread.sleep(500);
                }
            }
            try {
                connector.getMBeanServerConnection().invoke(new ObjectName("Imogen Slave:id=slave"), "receive",
                    new Object[] {message}, new String[] {SlaveMessage.class.getName()});
            } finally {
                connector.close();
            }
            slave.await("SHELL Imogen: Message", 30);
            slave.send("DUMP");
            slave.await("TEXT Imogen: Message: hello slave", 10);
            slave.send("TYPE hello tester");
            slave.send("PRESS Reply");
            for (int i = 0; i < 40 && !slave.output().contains("TEXT Imogen: Message: hello tester"); i++) {
                slave.send("DUMP");
                Thread.sleep(500);
            }
            assertTrue(slave.output().contains("TEXT Imogen: Message: hello tester"), slave.output());
        }
    }
}
