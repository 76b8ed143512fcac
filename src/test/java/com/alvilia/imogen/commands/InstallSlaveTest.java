package com.alvilia.imogen.commands;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * InstallSlave as shipped: the bootstrap finds the embedded /Imogen.jar on its class path, loads the
 * Installer from it, and the Installer copies the slave jar and this OS's resources to the install
 * root (/usr/local/imogen on Linux, which the run must be allowed to write).
 */
class InstallSlaveTest {

    private static final Path INSTALL_ROOT = Paths.get("/usr/local/imogen");

    @Test
    void installsSlaveJarAndResources(@TempDir Path tmp) throws Exception {
        assumeTrue(Files.isWritable(INSTALL_ROOT.getParent()), "install root not writable");

        // The embedded jar is made from the compiled program.
        Path classes = Paths.get(InstallSlave.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path bootstrap = Files.createDirectories(tmp.resolve("bootstrap"));
        Path embedded = bootstrap.resolve("Imogen.jar");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(embedded));
             Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                zip.putNextEntry(new ZipEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, zip);
            }
        }

        Path log = tmp.resolve("install.log");
        Process process = new ProcessBuilder(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Duser.home=" + tmp, "-cp", bootstrap + File.pathSeparator + System.getProperty("java.class.path"),
                InstallSlave.class.getName(), embedded.toString())
            .directory(tmp.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        try {
            assertTrue(process.waitFor(120, TimeUnit.SECONDS), "InstallSlave still running");
        } finally {
            process.destroyForcibly();
        }
        String output = Files.readString(log);
        assertEquals(0, process.exitValue(), output);
        assertTrue(output.contains("Took "), output);
        assertArrayEquals(Files.readAllBytes(embedded), Files.readAllBytes(INSTALL_ROOT.resolve("slave.jar")), output);
        assertTrue(Files.isRegularFile(INSTALL_ROOT.resolve("com/alvilia/imogen/validation/Imogen.dtd")), output);
    }
}
