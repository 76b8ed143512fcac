package com.alvilia.imogen;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * One start of a command's main in a child JVM with the test's class path, as the user starts it.
 * The child's user.home is {@code home}, whose .imogen/user.settings binds the servers to the
 * loopback interface (global.networkAdaptor). With {@code windows} the child runs the command
 * through {@link WindowProbe}, which prints the open shells and tray items of its SWT display.
 */
public final class ProgramRun implements AutoCloseable {

    private final Process process;
    private final List<String> lines = new ArrayList<>();

    public ProgramRun(Path home, Path dir, boolean windows, Class<?> command, String... args) throws IOException {
        this(Map.of(), home, dir, windows, command, args);
    }

    /** The same, with the given variables added to the child's environment. */
    public ProgramRun(Map<String, String> env, Path home, Path dir, boolean windows, Class<?> command, String... args)
            throws IOException {
        Path settings = Files.createDirectories(home.resolve(".imogen")).resolve("user.settings");
        if (!Files.exists(settings) || !Files.readString(settings).contains("global.networkAdaptor="))
            Files.writeString(settings, "global.networkAdaptor=127.0.0.1\n");

        List<String> cmd = new ArrayList<>(List.of(
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-Djava.library.path=" + System.getProperty("java.library.path"),
            "-Duser.home=" + home, "-cp", System.getProperty("java.class.path")));
        if (windows)
            cmd.add(WindowProbe.class.getName());
        cmd.add(command.getName());
        cmd.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true);
        builder.environment().putAll(env);
        process = builder.start();

        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), UTF_8))) {
                for (String line; (line = in.readLine()) != null;) {
                    synchronized (lines) {
                        lines.add(line);
                        lines.notifyAll();
                    }
                }
            } catch (IOException e) {
                // The child was killed.
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** The first output line that starts with prefix, waiting up to the given seconds for it. */
    public String await(String prefix, int seconds) throws InterruptedException {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        synchronized (lines) {
            while (true) {
                for (String line : lines)
                    if (line.startsWith(prefix))
                        return line;
                long left = deadline - System.currentTimeMillis();
                if (left <= 0)
                    return fail("No line '" + prefix + "' within " + seconds + " s:\n" + output());
                lines.wait(left);
            }
        }
    }

    /** The exit code, once the child has ended within the given seconds. */
    public int exitCode(int seconds) throws InterruptedException {
        assertTrue(process.waitFor(seconds, TimeUnit.SECONDS), "Still running after " + seconds + " s:\n" + output());
        return process.exitValue();
    }

    /** Writes one line to the child's standard input (the orders of {@link WindowProbe}). */
    public void send(String line) throws IOException {
        process.getOutputStream().write((line + "\n").getBytes(UTF_8));
        process.getOutputStream().flush();
    }

    public String output() {
        synchronized (lines) {
            return String.join("\n", lines);
        }
    }

    @Override
    public void close() throws InterruptedException {
        process.destroyForcibly();
        process.waitFor(30, TimeUnit.SECONDS);
    }
}
