package com.alvilia.imogen.builder.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alvilia.imogen.BuildInfo;
import com.alvilia.imogen.ProgramRun;
import com.alvilia.imogen.commands.Build;

/** Build --analyse / --analyseErrors: the build window's Analysis or Failures tab (job 5). */
class AnalyseWindowTest {

    static final String TITLE = "Building t.targets, Debug - Imogen " + BuildInfo.VERSION;

    static String targets(String command) {
        return "<project>\n"
            + "  <configurations><configuration name=\"Debug\"/></configurations>\n"
            + "  <tools><tool-set name=\"local\" os=\"*\">\n"
            + "    <tool name=\"copier\"><command>" + command + "</command><arguments>$(job.in) $(job.out)</arguments></tool>\n"
            + "  </tool-set></tools>\n"
            + "  <rules><rule><step>Copy</step><tool>copier</tool><in>?.txt</in><out>?.out</out></rule></rules>\n"
            + "  <target export=\"false\"><file>a.out</file></target>\n"
            + "</project>\n";
    }

    static ProgramRun build(Path tmp, String command, String... modes) throws Exception {
        Path ws = Files.createDirectories(tmp.resolve("ws"));
        Files.writeString(ws.resolve("t.targets"), targets(command));
        Files.writeString(ws.resolve("a.txt"), "aaa\n");
        List<String> args = new ArrayList<>(List.of("t.targets", "Debug", "--noDistribute"));
        args.addAll(List.of(modes));
        return new ProgramRun(tmp.resolve("home"), ws, true, Build.class, args.toArray(new String[0]));
    }

    /**
     * The analysis shows the tree and the Graphviz graph, which Save as SVG writes, without running
     * a job; the window stays open (without --keepWindowOpen) until Close ends the program.
     */
    @Test
    void analyseShowsTheTreeAndGraphWithoutBuilding(@TempDir Path tmp) throws Exception {
        try (ProgramRun build = build(tmp, "cp", "--analyse")) {
            build.await("TAB " + TITLE + ": Analysis", 90);
            build.send("TAB Visualisation");
            build.await("TAB " + TITLE + ": Visualisation", 10);
            build.send("PRESS Save as SVG");
            Thread.sleep(2000);
            build.send("FILE " + tmp.resolve("graph.svg"));
            for (int i = 0; i < 20 && !Files.exists(tmp.resolve("graph.svg")); i++)
                Thread.sleep(500);
            Thread.sleep(500);
            assertTrue(Files.readString(tmp.resolve("graph.svg")).contains("<svg"), build.output());
            build.send("DUMP");
            build.await("TEXT " + TITLE + ": Save as SVG", 10);
            assertFalse(build.output().contains("Error rendering"), build.output());
            build.send("PRESS Close");
            assertEquals(0, build.exitCode(60), build.output());
            assertFalse(Files.exists(tmp.resolve("ws/a.out")));
        }
    }

    /** A failing job is listed on the Failures tab, and the build ends failed once the window is closed. */
    @Test
    void analyseErrorsShowsTheFailedJob(@TempDir Path tmp) throws Exception {
        try (ProgramRun build = build(tmp, "false", "--analyseErrors", "--keepWindowOpen")) {
            build.await("TAB " + TITLE + ": Failures", 90);
            build.send("PRESS Close");
            assertNotEquals(0, build.exitCode(60), build.output());
        }
    }
}
