package com.alvilia.imogen.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import com.alvilia.imogen.commands.CommandLineJobsTest.Run;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Runs the Build options that report on, export, narrow or tidy a build, each from the start
 * command (Build main in its own JVM, user.home in a temporary folder), on the two-target
 * workspace of {@link CommandLineJobsTest}.
 */
class BuildOptionJobsTest {

    @TempDir
    Path tmp;
    Path ws;

    @BeforeEach
    void workspace() throws Exception {
        ws = CommandLineJobsTest.workspace(tmp.resolve("ws"), CommandLineJobsTest.TARGETS);
        Files.writeString(ws.resolve("b.txt"), "b\na\nc\n");
    }

    Run build(String... options) throws Exception {
        List<String> args = new ArrayList<>(List.of("t.targets", "Debug", "--noDistribute"));
        args.addAll(List.of(options));
        return CommandLineJobsTest.runIn(tmp.resolve("home"), ws, Build.class, args.toArray(new String[0]));
    }

    /** A file's text, or for a zip "entries:" and its sorted entries, one a line: name (size). */
    String content(String name) throws Exception {
        if (!name.endsWith(".zip"))
            return Files.readString(ws.resolve(name));
        try (ZipFile zip = new ZipFile(ws.resolve(name).toFile())) {
            List<String> names = new ArrayList<>(zip.stream().map(e -> e.getName() + " (" + e.getSize() + ")").toList());
            Collections.sort(names);
            return "entries:\n" + String.join("\n", names) + "\n";
        }
    }

    static Stream<Arguments> fileOptions() {
        return Stream.of(
            // The report holds the output of the jobs that ran (the builtin cp prints one line).
            Arguments.of("antLog", "ant.xml", false, List.of(
                "<?xml version=\"1.0\" ?>\n<build  time=",
                "<task location=\"ignored\" name=\"imogen\"",
                "<message priority=\"warn\">&apos;a.out&apos; copied</message>\n</task>\n</target>\n</build>")),
            Arguments.of("buildScript", "script.sh", true, List.of(
                "echo -- Jobs --\ncd ./\n", "\ncp a.txt a.out\n", "\nsort -o b.srt b.txt\n")),
            Arguments.of("jobLog", "jobs.log", false, List.of("Copy on Local Worker ", "Sort on Local Worker ")),
            Arguments.of("listVersions", "versions.txt", true, List.of(
                "Copy: ", "\n  File a.txt: ", "Sort: ", "\n  File b.txt: ")),
            // Run on an up-to-date workspace: each file counts once, whether or not its job ran.
            Arguments.of("assetSummary", "assets.html", true, List.of(
                "<title>Asset Summary for t</title>",
                "<td><h3>Inputs</h3></td>\n<td>2</td>\n<td>10 B</td>\n<td>5 B</td>\n<td>b.txt (6 B)</td>\n<td>a.txt (4 B)</td>",
                "<td><h3>Outputs</h3></td>\n<td>2</td>\n<td>10 B</td>",
                "<td>Files of type <strong>srt</strong></td>\n<td>1</td>\n<td>6 B</td>")),
            Arguments.of("zipOut", "out.zip", false, List.of("entries:\na.out (4)\nb.srt (6)\n")),
            Arguments.of("zipSrc", "src.zip", true, List.of(
                "entries:\na.txt (4)\nb.txt (6)\nt.targets (" + CommandLineJobsTest.TARGETS.length() + ")\n")));
    }

    @ParameterizedTest
    @MethodSource("fileOptions")
    void optionWritesItsFile(String option, String file, boolean upToDate, List<String> fragments) throws Exception {
        if (upToDate)
            assertEquals(0, build().code());

        Run run = build("--" + option + "=" + file);
        assertEquals(0, run.code(), run.out());
        String text = content(file);
        for (String fragment : fragments)
            assertTrue(text.contains(fragment), option + " wrote:\n" + text);
    }

    @Test
    void selectSourceBuildsOnlyTheJobsOfThatInput() throws Exception {
        Run run = build("--selectSource=b.txt");
        assertEquals(0, run.code(), run.out());
        assertTrue(run.ran("Sort") && !run.ran("Copy"), run.out());
        assertTrue(run.out().contains("Build complete: Selected targets up-to-date"), run.out());
        assertTrue(Files.exists(ws.resolve("b.srt")));
        assertFalse(Files.exists(ws.resolve("a.out")));
    }

    /** A -D switch without '=' is ignored with a warning, and the build goes on. */
    @Test
    void defineWithoutValueIsIgnored() throws Exception {
        Run run = build("-DFOO");
        assertEquals(0, run.code(), run.out());
        assertTrue(run.out().contains("Ignoring unknown switch -DFOO"), run.out());
    }

    @Test
    void staleOutputsAreDeletedUnlessSwitchedOff() throws Exception {
        assertEquals(0, build().code());
        Files.writeString(ws.resolve("t.targets"),
            CommandLineJobsTest.TARGETS.replace("<target export=\"false\"><file>b.srt</file></target>", ""));

        Run kept = build("--cleanStaleFiles=false");
        assertEquals(0, kept.code(), kept.out());
        assertTrue(Files.exists(ws.resolve("b.srt")), kept.out());

        Run cleaned = build();
        assertEquals(0, cleaned.code(), cleaned.out());
        assertTrue(cleaned.out().contains("Deleting b.srt (stale)"), cleaned.out());
        assertFalse(Files.exists(ws.resolve("b.srt")));
        assertTrue(Files.exists(ws.resolve("a.out")));
    }

    @Test
    void checkReferencesReportsAHeaderThatResolvesPerTarget() throws Exception {
        // common.h includes inc.h, which each target's scanner finds in another folder.
        Files.writeString(ws.resolve("t.targets"), """
            <project>
              <configurations><configuration name="Debug"/></configurations>
              <tools>
                <scanner><class>cpp</class><extensions>c,h</extensions><arguments>-I$(target.inc)</arguments></scanner>
                <tool-set name="local" os="*">
                  <tool name="cc"><command>cp</command><arguments>$(job.in) $(job.out)</arguments></tool>
                </tool-set>
              </tools>
              <rules><rule><step>Compile</step><tool>cc</tool><in>?.c</in><out>?.o</out></rule></rules>
              <target export="false"><file>x.o</file><settings>inc = d1</settings></target>
              <target export="false"><file>y.o</file><settings>inc = d2</settings></target>
            </project>
            """);
        Files.writeString(ws.resolve("x.c"), "#include \"common.h\"\n");
        Files.writeString(ws.resolve("y.c"), "#include \"common.h\"\n");
        Files.writeString(ws.resolve("common.h"), "#include \"inc.h\"\n");
        Files.writeString(Files.createDirectories(ws.resolve("d1")).resolve("inc.h"), "1\n");
        Files.writeString(Files.createDirectories(ws.resolve("d2")).resolve("inc.h"), "2\n");

        Run run = build("--checkReferences");
        assertEquals(1, run.code(), run.out());
        assertTrue(run.out().contains("Error: The file common.h has conflicting references in Debug Generic"), run.out());
        assertTrue(run.out().contains("In context(s) x.o from t these resolved to:\n  d1/inc.h"), run.out());
        assertTrue(run.out().contains("In context(s) y.o from t these resolved to:\n  d2/inc.h"), run.out());
        assertTrue(run.out().contains("t.targets: Reference integrity errors found with 1 files"), run.out());
    }

    @Test
    void debugRemoteRecordsAFailedJob() throws Exception {
        Files.writeString(ws.resolve("t.targets"), CommandLineJobsTest.TARGETS.replace("$(configuration.opts)", "--bogus"));

        Run run = build("--debugRemote");
        assertEquals(2, run.code(), run.out());
        List<Path> records;
        try (Stream<Path> files = Files.list(ws)) {
            records = files.filter(f -> f.toString().endsWith("Sort.drx")).toList();
        }
        assertEquals(1, records.size(), run.out());
        assertTrue(run.out().contains("Sort failed: Saving debug record to " + records.get(0)), run.out());
        String drx = Files.readString(records.get(0));
        assertTrue(drx.startsWith("<?xml version=\"1.0\"?>\n<remote-job>\n\t<name>Sort</name>"), drx);
        assertTrue(drx.contains("<resource name=\"in\" checksum=\""), drx);
        assertTrue(drx.contains("<command>sort</command>\n\t\t\t<arguments>--bogus b.srt b.txt</arguments>"), drx);
        assertTrue(drx.contains("<error>2</error>\n\t<tty>\nsort: ") && drx.contains("'--bogus'\n"), drx);
    }

    @Test
    void helpPrintsTheOptionsAndEnds() throws Exception {
        // Exit 2003 (usage), of which the process status keeps the low byte.
        Run one = build("--help=selectSource");
        assertEquals(2003 & 0xff, one.code(), one.out());
        assertTrue(one.out().contains("--selectSource=<x>\n\nAfter parsing the build, remove all jobs"), one.out());
        assertTrue(one.out().contains("Reference Scanner"), one.out());
        assertFalse(one.out().contains("Exception in thread") || one.out().contains("Building t.targets"), one.out());

        Run all = build("--help");
        assertEquals(2003 & 0xff, all.code(), all.out());
        assertTrue(all.out().contains("Syntax:\n\tBuild <target> <configuration> [options]\n"), all.out());
        assertTrue(all.out().contains("Partial Builds options:\n--pickTargets "), all.out());
    }
}
