package com.alvilia.imogen.slave;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alvilia.imogen.BuildInfo;
import com.alvilia.imogen.commands.Build;
import com.alvilia.imogen.commands.CommandLineJobsTest;

/**
 * The slave as an OS service, installed from the build's target/slave.jar: bin/ImogenDaemon.linux
 * runs Service under the Tanuki wrapper (Debian service-wrapper, with the wrapper.jar of
 * libservice-wrapper-java first on the class path), with StartSlave as its start class and
 * "StartSlave --stop" as its stop class. The service and the builder run in a network namespace
 * made for the test, with only its loopback up, so both use 127.0.0.1.
 */
class ServiceTest {

    static final Path ROOT = Paths.get("/usr/local/imogen");
    static final Path TARGET = Paths.get("target").toAbsolutePath();

    String netns = "imogen-svc-" + ProcessHandle.current().pid();

    /**
     * An installed service slave of an older version is stopped, updated from target/slave.jar and
     * started again by a Build with --checkSlave=True (and global.autoUpdateSlave); the daemon
     * script then stops it.
     */
    @Test
    void checkSlaveUpdatesTheServiceSlave(@TempDir Path tmp) throws Exception {
        assumeTrue(Files.isExecutable(Paths.get("/usr/sbin/wrapper")) && Files.isRegularFile(Paths.get("/usr/share/java/wrapper.jar")),
            "needs Debian packages service-wrapper and libservice-wrapper-java");
        assumeTrue(Files.isWritable(ROOT.getParent()), "install root not writable");
        assumeTrue(run(tmp, "ip", "netns", "add", netns).startsWith("0"), "cannot make a network namespace (needs root and iproute2)");
        Path daemon = ROOT.resolve("bin/ImogenDaemon.linux");
        try {
            assertTrue(run(tmp, "ip", "netns", "exec", netns, "ip", "link", "set", "lo", "up").startsWith("0"));

            // The older build: this archive with version 2.2.9, beside the build's libraries.
            Path old = Files.createDirectories(tmp.resolve("old"));
            Files.write(old.resolve("slave.jar"), withVersion(Files.readAllBytes(TARGET.resolve("slave.jar")), "2.2.9"));
            Files.createSymbolicLink(old.resolve("lib"), TARGET.resolve("lib"));
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            assertTrue(run(tmp, java, "-Djava.library.path=.", "-jar", old.resolve("slave.jar").toString()).startsWith("0"));

            assertTrue(run(tmp, "ip", "netns", "exec", netns, daemon.toString(), "start").startsWith("0"));
            assertTrue(status().contains("version=2.2.9"), status());

            Path ws = CommandLineJobsTest.workspace(tmp.resolve("ws"), CommandLineJobsTest.TARGETS);
            Files.writeString(Files.createDirectories(tmp.resolve("home/.imogen")).resolve("user.settings"),
                "global.networkAdaptor=127.0.0.1\nglobal.autoUpdateSlave=true\n");
            String out = run(ws, "ip", "netns", "exec", netns, java, "-Duser.home=" + tmp.resolve("home"),
                "-Djava.library.path=" + TARGET.resolve("lib"), "-cp", TARGET.resolve("imogen.jar") + ":" + TARGET.resolve("lib/*"),
                Build.class.getName(), "t.targets", "Debug", "--checkSlave=True", "--peerToPeer=false", "--coordinators=127.0.0.1");
            assertTrue(out.startsWith("0") && out.contains("Automatically updating slave"), out);
            assertArrayEquals(Files.readAllBytes(TARGET.resolve("slave.jar")), Files.readAllBytes(ROOT.resolve("slave.jar")));
            assertTrue(status().contains("version=" + BuildInfo.VERSION), status() + "\n" + out);
            assertTrue(Files.readString(ROOT.resolve("Slave/slave.log")).contains("Imogen Slave " + BuildInfo.VERSION));

            assertTrue(run(tmp, "ip", "netns", "exec", netns, daemon.toString(), "stop").startsWith("0"));
            assertFalse(status().contains("version="), status());
        } finally {
            run(tmp, "ip", "netns", "exec", netns, daemon.toString(), "stop");
            run(tmp, "ip", "netns", "delete", netns);
        }
    }

    /** The slave's answer to "Get Status" on 127.0.0.1:8113 in the namespace, or the error. */
    String status() throws Exception {
        return run(Paths.get("/"), "ip", "netns", "exec", netns, "bash", "-c",
            "exec 3<>/dev/tcp/127.0.0.1/8113 && printf '\\0\\12Get Status' >&3 && cat <&3");
    }

    /** Runs a command to its end; gives its exit code, a new line and its output. */
    static String run(Path dir, String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        byte[] out = p.getInputStream().readAllBytes();
        assertTrue(p.waitFor(120, TimeUnit.SECONDS), List.of(cmd) + " still running");
        return p.exitValue() + "\n" + new String(out, UTF_8);
    }

    /** The archive with the version of imogen.properties set, at its root and in its Imogen.jar. */
    static byte[] withVersion(byte[] jar, String version) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar));
             ZipOutputStream out = new ZipOutputStream(result)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                byte[] data = in.readAllBytes();
                if (entry.getName().equals("imogen.properties"))
                    data = new String(data, UTF_8).replace(BuildInfo.VERSION, version).getBytes(UTF_8);
                else if (entry.getName().equals("Imogen.jar"))
                    data = withVersion(data, version);
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(data);
            }
        }
        return result.toByteArray();
    }
}
