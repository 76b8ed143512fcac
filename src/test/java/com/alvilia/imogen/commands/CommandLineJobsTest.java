package com.alvilia.imogen.commands;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Runs the command-line programs (Build, Rebuild, Clean, Checksum) as the user starts them: each
 * main in its own JVM, in a temporary workspace, with user.home pointing at a temporary folder
 * so the workspace metadata stays out of the real home.
 */
public class CommandLineJobsTest {

    /**
     * Two targets made by two rules: the builtin cp and the Linux sort. Root outputs of exported
     * targets are never cleaned (Job.clean), and export defaults to true, so the targets opt out.
     */
    public static final String TARGETS =
        "<project>\n"
        + "  <configurations><configuration name=\"Debug\"><settings>opts = -o</settings></configuration></configurations>\n"
        + "  <tools><tool-set name=\"local\" os=\"*\">\n"
        + "    <tool name=\"copier\"><command>cp</command><arguments>$(job.in) $(job.out)</arguments></tool>\n"
        + "    <tool name=\"sorter\"><command>sort</command><arguments>$(configuration.opts) $(job.out) $(job.in)</arguments></tool>\n"
        + "  </tool-set></tools>\n"
        + "  <rules>\n"
        + "    <rule><step>Copy</step><tool>copier</tool><in>?.txt</in><out>?.out</out></rule>\n"
        + "    <rule><step>Sort</step><tool>sorter</tool><in>?.txt</in><out>?.srt</out></rule>\n"
        + "  </rules>\n"
        + "  <target export=\"false\"><file>a.out</file></target>\n"
        + "  <target export=\"false\"><file>b.srt</file></target>\n"
        + "</project>\n";

    @TempDir
    Path tmp;
    Path ws;

    public record Run(int code, String out) {
        /** True when the build started a job of this step (the runner prints the step name). */
        boolean ran(String step) {
            return out.lines().anyMatch(step::equals);
        }
    }

    @BeforeEach
    void workspace() throws Exception {
        ws = workspace(tmp.resolve("ws"), TARGETS);
    }

    /** The folder dir holding t.targets with the given text and the inputs a.txt and b.txt. */
    public static Path workspace(Path dir, String targets) throws Exception {
        Path ws = Files.createDirectories(dir);
        Files.writeString(ws.resolve("t.targets"), targets);
        Files.writeString(ws.resolve("a.txt"), "aaa\n");
        Files.writeString(ws.resolve("b.txt"), "b\na\n");
        return ws;
    }

    Run run(Class<?> command, String... args) throws Exception {
        return runIn(tmp.resolve("home"), ws, command, args);
    }

    /** Runs the command's main in its own JVM in dir, with user.home at home, and waits for it to end. */
    public static Run runIn(Path home, Path dir, Class<?> command, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-Djava.library.path=" + System.getProperty("java.library.path"),
            "-Duser.home=" + home, "-Djava.awt.headless=true",
            "-cp", System.getProperty("java.class.path"), command.getName()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), UTF_8);
        assertTrue(p.waitFor(120, TimeUnit.SECONDS), out);
        return new Run(p.exitValue(), out);
    }

    String read(String name) throws Exception {
        return Files.readString(ws.resolve(name));
    }

    @Test
    void buildMakesEveryOutputOnceAndReportsRuleErrors() throws Exception {
        Run first = run(Build.class, "t.targets", "Debug", "--noDistribute");
        assertEquals(0, first.code(), first.out());
        assertTrue(first.ran("Copy") && first.ran("Sort"), first.out());
        assertEquals("aaa\n", read("a.out"));
        assertEquals("a\nb\n", read("b.srt"));

        Run second = run(Build.class, "t.targets", "Debug", "--noDistribute");
        assertEquals(0, second.code(), second.out());
        assertFalse(second.ran("Copy") || second.ran("Sort"), second.out());

        // An input whose time stamp moved, even backwards (a time slip), is rebuilt alone.
        Files.writeString(ws.resolve("a.txt"), "new\n");
        Files.setLastModifiedTime(ws.resolve("a.txt"), FileTime.fromMillis(System.currentTimeMillis() - 3600_000));
        Run third = run(Build.class, "t.targets", "Debug", "--noDistribute");
        assertEquals(0, third.code(), third.out());
        assertTrue(third.ran("Copy") && !third.ran("Sort"), third.out());
        assertEquals("new\n", read("a.out"));

        // Validation is on by default: the DTD names the unknown element.
        Files.writeString(ws.resolve("bad.targets"), TARGETS.replace("<target export=\"false\"><file>a.out</file></target>", "<bogus/>"));
        Run bad = run(Build.class, "bad.targets", "Debug", "--noDistribute");
        assertEquals(1, bad.code(), bad.out());
        assertTrue(bad.out().contains("bad.targets:11: <bogus> is not a supported Imogen element type"), bad.out());
    }

    @Test
    void rebuildMakesEveryOutputAgain() throws Exception {
        assertEquals(0, run(Build.class, "t.targets", "Debug", "--noDistribute").code());
        Files.writeString(ws.resolve("a.out"), "stale\n");

        Run rebuild = run(Rebuild.class, "t.targets", "Debug", "--noDistribute");
        assertEquals(0, rebuild.code(), rebuild.out());
        assertTrue(rebuild.out().contains("Deleted 2 files"), rebuild.out());
        assertTrue(rebuild.ran("Copy") && rebuild.ran("Sort"), rebuild.out());
        assertEquals("aaa\n", read("a.out"));
    }

    @Test
    void cleanDeletesTheOutputs() throws Exception {
        assertEquals(0, run(Build.class, "t.targets", "Debug", "--noDistribute").code());

        Run clean = run(Clean.class, "t.targets", "Debug");
        assertEquals(0, clean.code(), clean.out());
        assertFalse(Files.exists(ws.resolve("a.out")) || Files.exists(ws.resolve("b.srt")), clean.out());
        assertTrue(Files.exists(ws.resolve("a.txt")));
    }

    /** A '-=' line may give the text to remove through a variable of the same configuration. */
    @Test
    void settingsRemoveTextNamedByAVariable() throws Exception {
        Files.writeString(ws.resolve("t.targets"), TARGETS.replace("opts = -o", "flag = -r\nopts = -r -o\nopts -= $(flag)"));
        Run run = run(Build.class, "t.targets", "Debug", "--noDistribute");
        assertEquals(0, run.code(), run.out());
        assertEquals("a\nb\n", read("b.srt"));
    }

    /** A failed tool's own error lines follow its "failed:" line, without --verbose; --quiet silences them. */
    @Test
    void failedToolShowsItsMessages() throws Exception {
        Files.writeString(ws.resolve("t.targets"), TARGETS.replace("opts = -o", "opts = --no-such-option -o"));
        Run failed = run(Build.class, "t.targets", "Debug", "--noDistribute");
        assertTrue(failed.out().matches("(?s).*failed:\n.*sort: unrecognized option.*"), failed.out());

        Run quiet = run(Build.class, "t.targets", "Debug", "--noDistribute", "--quiet");
        assertFalse(quiet.out().contains("unrecognized option"), quiet.out());
    }

    /** A failed tool that prints only blanks is reported by its return code. */
    @Test
    void failedToolWithBlankOutputGivesItsReturnCode() throws Exception {
        Files.writeString(ws.resolve("blank.sh"), "echo '   '\nexit 1\n");
        Files.writeString(ws.resolve("t.targets"), TARGETS.replace("<command>sort</command><arguments>$(configuration.opts)",
            "<command>sh</command><arguments>blank.sh"));
        Run failed = run(Build.class, "t.targets", "Debug", "--noDistribute");
        assertTrue(failed.out().contains(", the return code was 1"), failed.out());
    }

    /** A quoted argument with spaces reaches the tool whole, without its quotes. */
    @Test
    void quotedToolArgumentStaysOneArgument() throws Exception {
        Files.writeString(ws.resolve("t.targets"), TARGETS.replace("<command>sort</command><arguments>$(configuration.opts) $(job.out) $(job.in)",
            "<command>sh</command><arguments>-c \"sort $(configuration.opts) $(job.out) $(job.in)\""));
        Run run = run(Build.class, "t.targets", "Debug", "--noDistribute");
        assertEquals(0, run.code(), run.out());
        assertEquals("a\nb\n", read("b.srt"));
    }

    @Test
    void checksumPrintsCrc64OrUsage() throws Exception {
        Files.writeString(ws.resolve("check.txt"), "123456789");
        Run sum = run(Checksum.class, "check.txt");
        assertEquals(0, sum.code(), sum.out());
        assertEquals("#d3758ce35383cddd", sum.out().strip());

        Run usage = run(Checksum.class);
        assertEquals(255, usage.code(), usage.out());
        assertTrue(usage.out().startsWith("Usage: Checksum"), usage.out());
    }

    /** Each way a targets file can be wrong ends as a rule error (exit 1) that names the fault. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "t.targets    | <target export=\"false\"><file>a.out</file></target> | <bogus/> | --validate=false | t.targets:11: Unrecognised element <bogus>",
        "t.targets    | <configurations><configuration name=\"Debug\"><settings>opts = -o</settings></configuration></configurations> | '' | --validate=true | No <configurations> found in t.targets",
        "none.targets | a.txt | a.txt | --validate=true | File not found, none.targets",
    })
    void targetsFileMistakesAreRuleErrors(String file, String find, String replace, String validate, String message) throws Exception {
        Files.writeString(ws.resolve("t.targets"), TARGETS.replace(find, replace));

        Run run = run(Build.class, file, "Debug", "--noDistribute", validate);
        assertEquals(1, run.code(), run.out());
        assertTrue(run.out().contains(message), run.out());
    }
}
