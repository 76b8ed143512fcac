package com.alvilia.imogen.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alvilia.imogen.ProgramRun;

/** The build window (job 4): --keepWindowOpen, the context menu of a row of its Jobs tab, --wiki. */
class BuildWindowMenusTest {

    @Test
    void finishedWindowStaysOpenAndItsJobMenuOpensTheJobWindows(@TempDir Path tmp) throws Exception {
        Path ws = Files.createDirectories(tmp.resolve("ws"));
        Files.writeString(ws.resolve("t.targets"), BuildWindowTest.TARGETS);
        Files.writeString(ws.resolve("a.txt"), "aaa\n");

        try (ProgramRun build = new ProgramRun(tmp.resolve("home"), ws, true, Build.class,
                                               "t.targets", "Debug", "--noDistribute", "--window", "--keepWindowOpen")) {
            build.await("Build complete", 90);
            assertEquals("aaa\n", Files.readString(ws.resolve("a.out")));
            build.send("POPUP Copy");
            build.send("MENU Dependencies...");
            build.await("SHELL Dependencies of Copy", 30);
            build.send("POPUP Copy");
            build.send("MENU Browse...");
            build.await("SHELL Analysis of Copy", 30);
            build.send("PRESS Close");
            assertEquals(0, build.exitCode(60), build.output());
        }
    }

    /** --wiki=URL: the Notes tab shows the page "URL/<build name> Build Notes" (SWT Browser, WebKitGTK). */
    @Test
    void notesTabShowsTheBuildNotesPage(@TempDir Path tmp) throws Exception {
        Path ws = Files.createDirectories(tmp.resolve("ws"));
        Files.writeString(ws.resolve("t.targets"), BuildWindowTest.TARGETS);
        Files.writeString(ws.resolve("a.txt"), "aaa\n");
        BlockingQueue<String> asked = new LinkedBlockingQueue<>();
        HttpServer wiki = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        wiki.createContext("/wiki/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            byte[] page = "<html><body>Notes</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        wiki.start();
        try (ProgramRun build = new ProgramRun(tmp.resolve("home"), ws, true, Build.class, "t.targets", "Debug",
                "--noDistribute", "--window", "--keepWindowOpen",
                "--wiki=http://127.0.0.1:" + wiki.getAddress().getPort() + "/wiki")) {
            build.await("Build complete", 90);
            build.send("TAB Notes");
            assertEquals("/wiki/t.targets Build Notes", asked.poll(30, TimeUnit.SECONDS), build.output());
        } finally {
            wiki.stop(0);
        }
    }
}
