package com.alvilia.imogen;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alvilia.imogen.commands.Build;
import com.alvilia.imogen.commands.CommandLineJobsTest;
import com.alvilia.imogen.commands.CommandLineJobsTest.Run;
import com.sun.net.httpserver.HttpServer;

/**
 * Central configuration: global.configurationURL names a page (here a wiki-like HTML page on a
 * loopback HTTP server) whose name=value lines the builder applies after the user settings.
 */
class SettingsJobTest {

    static final String TARGETS = "<project>\n"
        + "  <configurations><configuration name=\"Debug\"/></configurations>\n"
        + "  <tools><tool-set name=\"local\" os=\"*\">\n"
        + "    <tool name=\"copier\"><command>cp</command><arguments>$(job.in) $(job.out)</arguments></tool>\n"
        + "  </tool-set></tools>\n"
        + "  <rules><rule><step>Copy</step><tool>copier</tool><in>?.txt</in><out>?.out</out></rule></rules>\n"
        + "  <target export=\"false\"><file>a.out</file></target>\n"
        + "</project>\n";

    @TempDir
    Path tmp;

    void build(Path ws) throws Exception {
        Run run = CommandLineJobsTest.runIn(tmp.resolve("home"), ws, Build.class, "t.targets", "Debug", "--noDistribute");
        assertEquals(0, run.code(), run.out());
    }

    @Test
    void builderOptionsComeFromTheConfigurationPageOrItsSavedCopy() throws Exception {
        byte[] page = "<html><body>\n<p>builder.jobLog=jobs.log</p>\n</body></html>\n".getBytes(UTF_8);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/imogen.html", exchange -> {
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        http.start();
        Path ws = Files.createDirectories(tmp.resolve("ws"));
        Files.writeString(ws.resolve("t.targets"), TARGETS);
        Files.writeString(ws.resolve("a.txt"), "a\n");
        Path dir = Files.createDirectories(tmp.resolve("home/.imogen"));
        Files.writeString(dir.resolve("user.settings"),
            "global.configurationURL=http://127.0.0.1:" + http.getAddress().getPort() + "/imogen.html\n");
        try {
            build(ws);
        } finally {
            http.stop(0);
        }
        assertTrue(Files.readString(ws.resolve("jobs.log")).startsWith("Copy on Local Worker "));

        // With the server gone, the copy saved in the settings folder is used.
        Files.delete(ws.resolve("jobs.log"));
        Files.delete(ws.resolve("a.out"));
        build(ws);
        assertTrue(Files.readString(ws.resolve("jobs.log")).startsWith("Copy on Local Worker "));
    }
}
