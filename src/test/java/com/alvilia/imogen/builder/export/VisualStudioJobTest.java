package com.alvilia.imogen.builder.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alvilia.imogen.commands.Build;
import com.alvilia.imogen.commands.CommandLineJobsTest;
import com.alvilia.imogen.commands.CommandLineJobsTest.Run;

/**
 * The Visual Studio jobs that run here: export of a targets file to a .vcproj and a .sln
 * (--exporttype, --platform), and a target whose sources are the files a .vcproj lists.
 */
class VisualStudioJobTest {

    @TempDir
    Path tmp;

    String build(Path ws, String... args) throws Exception {
        Run run = CommandLineJobsTest.runIn(tmp.resolve("home"), ws, Build.class, args);
        assertEquals(0, run.code(), run.out());
        return run.out();
    }

    /** The exporter names its files with Windows separators; this finds one by its file name's end. */
    String exported(String nameEnd) throws Exception {
        try (var files = Files.walk(tmp)) {
            Path file = files.filter(f -> f.getFileName().toString().endsWith(nameEnd)).findFirst().orElseThrow();
            return Files.readString(file);
        }
    }

    /** Writes the game workspace and the builder settings that name the exporter's target and configuration. */
    void writeGame(String buildTarget, String configuration) throws Exception {
        Path src = Files.createDirectories(tmp.resolve("ws/game/src"));
        Files.writeString(src.resolve("game.targets"), "<project>\n"
            + "  <configurations><configuration name=\"" + configuration + "\"/></configurations>\n"
            + "  <tools><tool-set name=\"local\" os=\"*\">\n"
            + "    <tool name=\"copier\"><command>cp</command><arguments>$(job.in) $(job.out)</arguments></tool>\n"
            + "  </tool-set></tools>\n"
            + "  <rules><rule><step>Copy</step><tool>copier</tool><in>?.txt</in><out>?.out</out></rule></rules>\n"
            + "  <target export=\"false\"><file>game.out</file></target>\n"
            + "</project>\n");
        Files.writeString(src.resolve("game.txt"), "g\n");
        // The exporter's target, configuration and solution name have no switch: builder settings give them.
        Files.writeString(Files.createDirectories(tmp.resolve("home/.imogen")).resolve("user.settings"),
            "builder.buildtarget=" + buildTarget + "\nbuilder.configuration=" + configuration
            + "\nbuilder.requestedTarget=game\\game_win32\n");
    }

    @Test
    void exportWritesProjectAndSolution() throws Exception {
        writeGame("game\\debug", "win32_debug_x");
        build(tmp.resolve("ws"), "game/src/game.targets", "win32_debug_x", "--noDistribute",
            "--exporttype=vs2005", "--platform=win32_other");

        String vcproj = exported("game_src_vc80.vcproj");
        assertTrue(vcproj.contains("<VisualStudioProject") && vcproj.contains("Name=\"game\"")
            && vcproj.contains("Version=\"8.00\"") && vcproj.contains("Name=\"game\\debug|Win32\""), vcproj);
        Matcher guid = Pattern.compile("ProjectGUID=\"(\\{[-0-9A-F]+\\})\"").matcher(vcproj);
        assertTrue(guid.find(), vcproj);
        String sln = exported("game_win32.sln");
        assertTrue(sln.startsWith("Microsoft Visual Studio Solution File, Format Version 9.00"), sln);
        assertTrue(sln.contains("= \"game_src_vc80\", \"src\\game_src_vc80.vcproj\", \"" + guid.group(1) + "\""), sln);
    }

    /** A build target without a backslash, such as "debug", is exported, with its platform in the solution. */
    @Test
    void exportTakesABuildTargetWithoutABackslash() throws Exception {
        writeGame("debug", "win32_static_debug");
        build(tmp.resolve("ws"), "game/src/game.targets", "win32_static_debug", "--noDistribute",
            "--exporttype=vs2005", "--platform=win32_other");

        assertTrue(exported("game_win32.sln").contains("Debug Static|Win32"), exported("game_win32.sln"));
    }

    @Test
    void vcprojSourceGivesTheTargetsInputs() throws Exception {
        Path ws = Files.createDirectories(tmp.resolve("ws"));
        Files.writeString(ws.resolve("t.targets"), "<project>\n"
            + "  <configurations><configuration name=\"Debug\"/></configurations>\n"
            + "  <tools><tool-set name=\"local\" os=\"*\">\n"
            + "    <tool name=\"copier\"><command>cp</command><arguments>$(job.in) $(job.out)</arguments></tool>\n"
            + "    <tool name=\"merger\"><command>sort</command><arguments>-o $(job.out) $(job.in)</arguments></tool>\n"
            + "  </tool-set></tools>\n"
            + "  <rules>\n"
            + "    <rule><step>Copy</step><tool>copier</tool><in>?.txt</in><out>?.cpy</out></rule>\n"
            + "    <rule><step>Merge</step><tool>merger</tool><in>*.cpy</in><out>?.lst</out></rule>\n"
            + "  </rules>\n"
            + "  <target export=\"false\"><file>all.lst</file><source><vcproj>game.vcproj</vcproj></source></target>\n"
            + "</project>\n");
        Files.writeString(ws.resolve("game.vcproj"), "<?xml version=\"1.0\"?>\n"
            + "<VisualStudioProject ProjectType=\"Visual C++\" Version=\"8.00\" Name=\"game\"><Files>\n"
            + "  <Filter Name=\"Source Files\">\n"
            + "    <File RelativePath=\".\\a.txt\"/>\n"
            + "    <File RelativePath=\".\\b.txt\"><FileConfiguration Name=\"Release|Win32\" ExcludedFromBuild=\"true\"/></File>\n"
            + "    <File RelativePath=\".\\c.txt\"><FileConfiguration Name=\"Debug|Win32\" ExcludedFromBuild=\"true\"/></File>\n"
            + "  </Filter>\n"
            + "</Files></VisualStudioProject>\n");
        for (String name : List.of("a", "b", "c")) {
            Files.writeString(ws.resolve(name + ".txt"), name + "\n");
        }

        build(ws, "t.targets", "Debug", "--noDistribute");

        assertEquals("a\nb\n", Files.readString(ws.resolve("all.lst")));
        assertFalse(Files.exists(ws.resolve("c.cpy")));
    }
}
