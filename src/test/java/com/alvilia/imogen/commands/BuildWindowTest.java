package com.alvilia.imogen.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alvilia.imogen.ProgramRun;

class BuildWindowTest {

    static final String TARGETS =
        "<project>\n"
        + "  <configurations><configuration name=\"Debug\"/></configurations>\n"
        + "  <tools><tool-set name=\"local\" os=\"*\">\n"
        + "    <tool name=\"copier\"><command>cp</command><arguments>$(job.in) $(job.out)</arguments></tool>\n"
        + "  </tool-set></tools>\n"
        + "  <rules><rule><step>Copy</step><tool>copier</tool><in>?.txt</in><out>?.out</out></rule></rules>\n"
        + "  <target export=\"false\"><file>a.out</file></target>\n"
        + "</project>\n";

    /** The build window opens titled with the build, and the program ends with the build. */
    @Test
    void windowShowsTheBuildAndClosesWhenItEnds(@TempDir Path tmp) throws Exception {
        Path ws = Files.createDirectories(tmp.resolve("ws"));
        Files.writeString(ws.resolve("t.targets"), TARGETS);
        Files.writeString(ws.resolve("a.txt"), "aaa\n");

        try (ProgramRun build = new ProgramRun(tmp.resolve("home"), ws, true, Build.class,
                                               "t.targets", "Debug", "--noDistribute", "--window")) {
            build.await("SHELL Building t.targets, Debug - Imogen", 60);
            assertEquals(0, build.exitCode(120), build.output());
            assertEquals("aaa\n", Files.readString(ws.resolve("a.out")));
        }
    }
}
