package com.alvilia.imogen.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alvilia.imogen.slave.Slave;

/**
 * The multicast jobs (ListSlaves' ping, a Build's job requests to peer slaves), and distribution
 * through a coordinator, run inside a network namespace made for the test, so no packet leaves it:
 * only its loopback is up, the multicast groups are routed there and set through
 * global.monitorAddress / global.broadcastAddress. Slave and builder share user.settings, with
 * global.local=true, since both stand on this one host.
 */
class PeerToPeerTest {

    static final String SETTINGS = "global.networkAdaptor=127.0.0.1\n"
        + "global.monitorAddress=239.255.77.1\n"
        + "global.broadcastAddress=239.255.77.2\n"
        + "global.local=true\n";

    @TempDir
    Path tmp;
    String netns = "imogen-p2p-" + ProcessHandle.current().pid();
    Process slave;
    Process coordinator;

    @BeforeEach
    void namespaceAndSlave() throws Exception {
        assumeTrue(sh(60, "ip", "netns", "add", netns) == 0, "cannot make a network namespace (needs root and iproute2)");
        assertEquals(0, sh(60, "ip", "netns", "exec", netns, "ip", "link", "set", "lo", "up", "multicast", "on"));
        assertEquals(0, sh(60, "ip", "netns", "exec", netns, "ip", "route", "add", "224.0.0.0/4", "dev", "lo"));
        Files.writeString(Files.createDirectories(tmp.resolve("home/.imogen")).resolve("user.settings"), SETTINGS);
    }

    void startSlave(String... more) throws Exception {
        List<String> args = new ArrayList<>(List.of("--remoteAdmin=false", "--team=e2e",
            "--localCache=" + tmp.resolve("cache"), "--localWorkspace=" + tmp.resolve("workspace")));
        args.addAll(List.of(more));
        slave = start(tmp.resolve("slave.out"), StartSlave.class, args.toArray(new String[0]));
    }

    @AfterEach
    void killAll() throws Exception {
        for (Process p : new Process[] {slave, coordinator}) {
            if (p != null) {
                p.destroyForcibly();
                p.waitFor(30, TimeUnit.SECONDS);
            }
        }
        sh(60, "ip", "netns", "delete", netns);
    }

    /** ListSlaves pings the monitor group and lists the slave that answers, then ends. */
    @Test
    void listSlavesFindsTheSlave() throws Exception {
        startSlave();
        String xml = awaitSlaveListed();
        assertTrue(xml.contains("<slaves local-team=\"e2e\" total=\"1\" in-team=\"1\">"), xml);
        assertTrue(xml.contains("<team>e2e</team>") && xml.contains("<status>idle</status>"), xml);
    }

    /** A Build with --preferRemote sends its distributable job to the slave, which makes the output. */
    @Test
    void buildSendsDistributableJobToSlave() throws Exception {
        startSlave();
        awaitSlaveListed();
        assertSortRanOn(false, buildDistributable("--preferRemote"));
    }

    /**
     * Launch (with --local, as the slave stands on this host) runs its command on the slave; --xml
     * reports the host, the command's output and its return code, and a failed command its code.
     */
    @Test
    void launchRunsTheCommandOnTheSlave() throws Exception {
        startSlave();
        awaitSlaveListed();
        String xml = run(tmp, Launch.class, "--local", "--xml", "--waitTime=3000", "echo", "hi", "there");
        assertTrue(xml.contains("<host address=\"127.0.0.1\" threads=\"4\">") && xml.contains("\">hi there</output>")
            && xml.contains("returncode=\"0\"/>"), xml);
        String failed = run(tmp, Launch.class, "--local", "--waitTime=3000", "false");
        assertTrue(failed.contains("launch on localhost failed:\nfalse returned error code 1"), failed);
    }

    /**
     * StartSlave --coordinator joins the coordinator, which hands it the job of a Build sent there
     * (--coordinators, no peer-to-peer); with the coordinator gone, the Build runs the job locally.
     */
    @Test
    void buildThroughCoordinatorRunsJobOnSlave() throws Exception {
        Path log = tmp.resolve("coordinator.out");
        coordinator = start(log, StartCoordinator.class);
        awaitLine(log, "[Coordinator] Waiting for slaves status reports");
        startSlave("--coordinator=127.0.0.1");
        awaitLine(log, "[Client:localhost] Received Ready");

        assertSortRanOn(false, buildDistributable("--coordinators=127.0.0.1", "--peerToPeer=false", "--preferRemote"));
        coordinator.destroyForcibly();
        coordinator.waitFor(30, TimeUnit.SECONDS);
        assertSortRanOn(true, buildDistributable("--coordinators=127.0.0.1", "--peerToPeer=false"));
    }

    /** Builds the two targets with the sorter distributable; returns the job log and the output. */
    String buildDistributable(String... options) throws Exception {
        Path ws = CommandLineJobsTest.workspace(tmp.resolve("ws"),
            CommandLineJobsTest.TARGETS.replace("<tool name=\"sorter\">", "<tool name=\"sorter\" distribute=\"true\">"));
        Files.deleteIfExists(ws.resolve("b.srt"));

        List<String> args = new ArrayList<>(List.of("t.targets", "Debug", "--jobLog=" + tmp.resolve("job.log")));
        args.addAll(List.of(options));
        String out = run(ws, Build.class, args.toArray(new String[0]));
        assertEquals("a\nb\n", Files.readString(ws.resolve("b.srt")), out);
        return Files.readString(tmp.resolve("job.log")) + "\n" + out;
    }

    static void assertSortRanOn(boolean local, String jobsAndOutput) {
        assertTrue(jobsAndOutput.lines().anyMatch(l -> l.startsWith("Sort on ") && l.contains("Local Worker") == local),
            jobsAndOutput);
    }

    void awaitLine(Path out, String prefix) throws Exception {
        long deadline = System.currentTimeMillis() + 60_000;
        while (Files.readAllLines(out).stream().noneMatch(l -> l.contains(prefix))) {
            if (System.currentTimeMillis() > deadline)
                fail("No '" + prefix + "' within 60 s:\n" + Files.readString(out));
            Thread.sleep(200);
        }
    }

    String awaitSlaveListed() throws Exception {
        long deadline = System.currentTimeMillis() + 90_000;
        while (true) {
            // ListSlaves asks the local slave (port 8113) before it pings: a run begun while the
            // slave was still starting can list it without having found it locally, so wait for both.
            String xml = run(tmp, ListSlaves.class, "--xml");
            if (xml.contains("<slave>") && !xml.contains("Local slave not found"))
                return xml;
            if (System.currentTimeMillis() > deadline)
                fail("No slave listed:\n" + xml + "\n" + Files.readString(tmp.resolve("slave.out")));
        }
    }

    /** Runs a command's main in the namespace to its end and returns its output. */
    String run(Path dir, Class<?> command, String... args) throws Exception {
        Path out = Files.createTempFile(tmp, "run", ".out");
        Process p = start(out, dir, command, args);
        try {
            assertTrue(p.waitFor(120, TimeUnit.SECONDS), command.getSimpleName() + " still running:\n" + Files.readString(out));
        } finally {
            p.destroyForcibly();
        }
        return Files.readString(out);
    }

    Process start(Path out, Class<?> command, String... args) throws Exception {
        return start(out, tmp, command, args);
    }

    Process start(Path out, Path dir, Class<?> command, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("ip", "netns", "exec", netns,
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-Djava.library.path=" + System.getProperty("java.library.path"),
            "-Duser.home=" + tmp.resolve("home"), "-Djava.awt.headless=true",
            "-cp", System.getProperty("java.class.path"), command.getName()));
        cmd.addAll(List.of(args));
        return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(out.toFile()).start();
    }

    static int sh(int seconds, String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (!p.waitFor(seconds, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            return -1;
        }
        return p.exitValue();
    }
}
