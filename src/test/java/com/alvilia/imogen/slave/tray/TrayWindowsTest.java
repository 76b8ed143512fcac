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
import com.alvilia.imogen.discovery.Network;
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

    /**
     * Selects the tray menu item and waits for the line it brings; an item still disabled (some
     * wait for the slave's state) is selected again a moment later.
     */
    static String menu(ProgramRun slave, String item, String expected, int seconds) throws Exception {
        String refused = "DISABLED " + item.substring(item.lastIndexOf('/') + 1);
        for (int tries = 0; tries < 20; tries++) {
            long before = slave.output().lines().filter(refused::equals).count();
            slave.send("MENU " + item);
            Thread.sleep(1000);
            if (slave.output().lines().filter(refused::equals).count() == before)
                return expected == null ? null : slave.await(expected, seconds);
        }
        return fail(item + " stays disabled:\n" + slave.output());
    }

    @Test
    void statusShowsTheSlave() throws Exception {
        try (ProgramRun slave = startSlave(Map.of())) {
            menu(slave, "Status", "SHELL Status", 30);
            slave.send("DUMP");
            slave.await("TEXT Status: Protocol Version " + BuildInfo.VERSION, 10);
        }
    }

    /** A boolean option toggles on double-click, and OK saves it to user.settings. */
    @Test
    void controlPanelSavesTheUserSettings() throws Exception {
        try (ProgramRun slave = startSlave(Map.of())) {
            menu(slave, "Control Panel", "SHELL Imogen Control Panel", 30);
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
            menu(slave, "Peers", "SHELL Imogen Peers", 30);
        }
    }

    /** Pause on a peer that takes no JMX (remoteAdmin off) reports the refused connection in its own dialog. */
    @Test
    void pauseOfAPeerWithoutRemoteAdminReportsTheFailure() throws Exception {
        try (ProgramRun slave = startSlave(Map.of())) {
            menu(slave, "Peers", "SHELL Imogen Peers", 30);
            for (int i = 0; i < 40 && !slave.output().contains("SHELL ConnectException"); i++) {
                slave.send("POPUP e2e");
                slave.send("MENU Pause");
                Thread.sleep(500);
            }
            assertTrue(slave.output().contains("SHELL ConnectException"), slave.output());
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
            menu(slave, "View Log", "SHELL Log Viewer", 30);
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

    /** Pause enables Check Cache, which finds the cache file whose name is not its checksum. */
    @Test
    void pauseThenCheckCacheFindsTheCorruptFile() throws Exception {
        Files.writeString(Files.createDirectories(tmp.resolve("cache")).resolve("1234abcd.0"), "not 1234abcd\n");
        try (ProgramRun slave = startSlave(Map.of())) {
            slave.send("MENU Pause");
            menu(slave, "Check Cache", "SHELL Corrupt Files Found!", 30);
        }
    }

    /**
     * Replay .drx (enabled while paused) runs the recorded steps in the recorded workspace, which
     * the slave maps under /tmp/I (PathMapper: the first 7 characters give way to /tmp/I/).
     */
    @Test
    void replayRunsTheRecordedSteps() throws Exception {
        Path ws = Files.createDirectories(tmp.resolve("rws"));
        Path mapped = Path.of("/tmp/I/" + ws.toString().substring(7));
        Path drx = Files.writeString(tmp.resolve("job.drx"), "<?xml version=\"1.0\"?>\n<remote-job>\n"
            + "\t<name>Replay me</name>\n\t<workspace>" + ws + "</workspace>\n\t<environment></environment>\n"
            + "\t<cwd>sub</cwd>\n\t<timeout>0</timeout>\n\t<required>\n\t</required>\n\t<outputs>\n\t</outputs>\n"
            + "\t<steps>\n\t\t<step>\n\t\t\t<command>touch</command>\n\t\t\t<arguments>replayed.txt</arguments>\n"
            + "\t\t</step>\n\t</steps>\n</remote-job>\n");
        try (ProgramRun slave = startSlave(Map.of())) {
            slave.send("MENU Pause");
            menu(slave, "Replay .drx", null, 0);
            Thread.sleep(2000);
            slave.send("FILE " + drx);
            slave.await("SHELL Replay me", 30);
            for (int i = 0; i < 20 && !Files.exists(mapped.resolve("sub/replayed.txt")); i++)
                Thread.sleep(500);
            assertTrue(Files.exists(mapped.resolve("sub/replayed.txt")), slave.output());
        } finally {
            try (java.util.stream.Stream<Path> made = Files.walk(Path.of("/tmp/I/" + tmp.toString().substring(7)))) {
                made.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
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
     * body; the Reply goes back to the sender's address, here the same slave, which shows it from
     * this machine's network address.
     */
    @Test
    void messagePopsUpAndReplyGoesToTheSender() throws Exception {
        int httpPort;
        try (ServerSocket free = new ServerSocket(0)) {
            httpPort = free.getLocalPort();
        }
        // The slave's adaptor is this machine's network address, so a reply can name it.
        String address = Network.getLocalAddress().getHostAddress();
        Files.writeString(Files.createDirectories(tmp.resolve("home/.imogen")).resolve("user.settings"),
            "global.networkAdaptor=" + address + "\n");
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
            // The reply names this machine's network address, which the tester can answer.
            assertTrue(slave.output().contains("TEXT Imogen: Message: " + System.getProperty("user.name") + "@"
                + address), slave.output());
        }
    }
}
