package com.alvilia.imogen.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alvilia.imogen.commands.Build;
import com.alvilia.imogen.commands.CommandLineJobsTest;
import com.alvilia.imogen.commands.CommandLineJobsTest.Run;
import com.alvilia.imogen.stubs.CacheServer;

/**
 * The result cache client (--cache=host) against the stand-in cache server, which the client
 * reaches on its fixed port 8114: a first build uploads the output of a cache="true" tool, a
 * build in a second workspace fetches it instead of running the tool, and --checkCache reports an
 * output that a rebuild changes.
 */
class CacheJobTest {

    static final String TARGETS = "<project>\n"
        + "  <configurations><configuration name=\"Debug\"/></configurations>\n"
        + "  <tools><tool-set name=\"local\" os=\"*\">\n"
        + "    <tool name=\"sorter\" cache=\"true\"><command>sort</command><arguments>-o $(job.out) $(job.in)</arguments></tool>\n"
        + "  </tool-set></tools>\n"
        + "  <rules><rule><step>Sort</step><tool>sorter</tool><in>?.txt</in><out>?.srt</out></rule></rules>\n"
        + "  <target export=\"false\"><file>b.srt</file></target>\n"
        + "</project>\n";

    @TempDir
    Path tmp;

    Run run(Path ws, String... options) throws Exception {
        List<String> args = new ArrayList<>(List.of("t.targets", "Debug", "--noDistribute", "--cache=127.0.0.1"));
        args.addAll(List.of(options));
        return CommandLineJobsTest.runIn(tmp.resolve("home"), ws, Build.class, args.toArray(new String[0]));
    }

    /** Builds in a new workspace of that name; the build succeeds and sorts the input. */
    String build(String name) throws Exception {
        Path ws = Files.createDirectories(tmp.resolve(name));
        Files.writeString(ws.resolve("t.targets"), TARGETS);
        Files.writeString(ws.resolve("b.txt"), "b\na\n");
        Run run = run(ws);
        assertEquals(0, run.code(), run.out());
        assertEquals("a\nb\n", Files.readString(ws.resolve("b.srt")), run.out());
        return run.out();
    }

    CacheServer server;

    @BeforeEach
    void startServer() throws Exception {
        server = new CacheServer(8114, tmp.resolve("store").toFile(), InetAddress.getByName("127.0.0.1"));
        new Thread(server::serve, "cache server").start();
    }

    @AfterEach
    void stopServer() throws Exception {
        server.close();
    }

    @Test
    void firstBuildUploadsAndLaterBuildFetches() throws Exception {
        String first = build("ws1");
        assertTrue(first.lines().anyMatch("Sort"::equals), first);
        try (var stored = Files.walk(tmp.resolve("store"))) {
            assertEquals(1, stored.filter(Files::isRegularFile).count(), first);
        }

        String second = build("ws2");
        assertTrue(second.contains("Fetched 1/1 files from cache"), second);
        assertFalse(second.lines().anyMatch("Sort"::equals), second);
    }

    /** --checkCache rebuilds a cached job whose inputs kept their content and fails (4001) when the output changes. */
    @Test
    void checkCacheReportsAnOutputThatDiffersFromTheRebuild() throws Exception {
        build("ws");
        Path ws = tmp.resolve("ws");
        // The output was spoiled a minute ago and the input touched since, its content kept: the
        // job is out of date by time stamps alone. (A time stamp in the future is no use: the
        // builder takes a changed stamp as the start time of the build, which may share its
        // second with the spoiled output.)
        long now = System.currentTimeMillis();
        Files.writeString(ws.resolve("b.srt"), "b\na\n");
        Files.setLastModifiedTime(ws.resolve("b.srt"), FileTime.fromMillis(now - 60_000));
        Files.setLastModifiedTime(ws.resolve("b.txt"), FileTime.fromMillis(now - 30_000));

        Run check = run(ws, "--checkCache");
        assertEquals(4001 & 0xff, check.code(), check.out());
        assertEquals("a\nb\n", Files.readString(ws.resolve("b.srt")), check.out());
        assertEquals("a\nb\n", Files.readString(ws.resolve("b.srt.cached")), check.out());
    }
}
