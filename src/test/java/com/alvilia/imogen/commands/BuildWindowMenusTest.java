package com.alvilia.imogen.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alvilia.imogen.ProgramRun;

/** The build window (job 4) with --keepWindowOpen, and the context menu of a row of its Jobs tab. */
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
}
