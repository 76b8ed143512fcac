package com.alvilia.imogen.commands;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * InstallSlave as the build makes it: target/slave.jar holds the bootstrap, the embedded
 * /Imogen.jar and the native library; the bootstrap loads the Installer from Imogen.jar, which
 * copies the archive and this OS's files to the install root (/usr/local/imogen on Linux, which the
 * run must be allowed to write). Run with the README's command.
 */
class InstallSlaveTest {

    private static final Path INSTALL_ROOT = Paths.get("/usr/local/imogen");

    @Test
    void installsSlaveJarAndResources(@TempDir Path tmp) throws Exception {
        assumeTrue(Files.isWritable(INSTALL_ROOT.getParent()), "install root not writable");
        Path slaveJar = Paths.get("target/slave.jar").toAbsolutePath();

        Path log = tmp.resolve("install.log");
        Process process = new ProcessBuilder(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Djava.library.path=.", "-jar", slaveJar.toString())
            .directory(tmp.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        try {
            assertTrue(process.waitFor(120, TimeUnit.SECONDS), "InstallSlave still running");
        } finally {
            process.destroyForcibly();
        }
        String output = Files.readString(log);
        assertEquals(0, process.exitValue(), output);
        assertTrue(output.contains("Took ") && !output.contains("libimogen-linux.so?"), output);
        assertArrayEquals(Files.readAllBytes(slaveJar), Files.readAllBytes(INSTALL_ROOT.resolve("slave.jar")), output);
        assertTrue(Files.isExecutable(INSTALL_ROOT.resolve("bin/ImogenDaemon.linux")), output);
        assertTrue(Files.isExecutable(INSTALL_ROOT.resolve("lib/libimogen-linux.so")), output);
        assertTrue(Files.isRegularFile(INSTALL_ROOT.resolve("Imogen.jar")), output);
        assertFalse(Files.exists(INSTALL_ROOT.resolve("log4j.properties")), output);
    }
}
