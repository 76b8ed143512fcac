package com.alvilia.imogen.scanners;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alvilia.imogen.commands.Build;

/**
 * --detectCase and --fixCase on a .c file that includes "Foo.h" (and "sub/Bar.h") while the files
 * are foo.h and SUB/bar.h, each a Build run in its own JVM on a temporary workspace.
 */
class IncludeCaseTest {

    static final String TARGETS = """
        <project>
          <configurations><configuration name="Debug"/></configurations>
          <tools>
            <scanner><class>cpp</class><extensions>c,h</extensions><arguments>-Iinc</arguments></scanner>
            <tool-set name="local" os="*">
              <tool name="cc"><command>cp</command><arguments>$(job.in) $(job.out)</arguments></tool>
            </tool-set>
          </tools>
          <rules><rule><step>Compile</step><tool>cc</tool><in>?.c</in><out>?.o</out></rule></rules>
          <target export="false"><file>x.o</file></target>
        </project>
        """;
    static final String SOURCE = "int a;\r\n#include \"Foo.h\"\r\n  #  include <sub/Bar.h>\r\n#include \"foo.h\"\r\n";

    @TempDir
    Path tmp;

    String build(Path ws, String option) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-Duser.home=" + tmp.resolve("home"), "-Djava.awt.headless=true",
            "-cp", System.getProperty("java.class.path"), Build.class.getName(),
            "t.targets", "Debug", "--noDistribute", option));
        Process p = new ProcessBuilder(cmd).directory(ws.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), UTF_8);
        assertTrue(p.waitFor(120, TimeUnit.SECONDS), out);
        assertEquals(0, p.exitValue(), out);
        return out;
    }

    Path workspace(String name) throws Exception {
        Path ws = Files.createDirectories(tmp.resolve(name));
        Files.writeString(ws.resolve("t.targets"), TARGETS);
        Files.writeString(ws.resolve("x.c"), SOURCE);
        Files.writeString(ws.resolve("foo.h"), "int foo;\n");
        Files.writeString(Files.createDirectories(ws.resolve("inc/SUB")).resolve("bar.h"), "int bar;\n");
        return ws;
    }

    @Test
    void detectCaseReportsAndFixCaseRewritesTheIncludes() throws Exception {
        Path detect = workspace("detect");
        String out = build(detect, "--detectCase");
        String file = detect.resolve("x.c").toFile().getCanonicalPath();
        assertTrue(out.contains(file + ":2: Warning: #include 'Foo.h' differs in case from the file 'foo.h'"), out);
        assertTrue(out.contains(file + ":3: Warning: #include 'sub/Bar.h' differs in case from the file 'SUB/bar.h'"), out);
        assertTrue(!out.contains(":4: Warning: #include"), out);
        assertEquals(SOURCE, Files.readString(detect.resolve("x.c")));

        Path fix = workspace("fix");
        out = build(fix, "--fixCase");
        assertTrue(out.contains(":2: Warning: #include 'Foo.h' differs in case from the file 'foo.h'"), out);
        assertEquals("int a;\r\n#include \"foo.h\"\r\n  #  include <SUB/bar.h>\r\n#include \"foo.h\"\r\n",
            Files.readString(fix.resolve("x.c")));
        assertTrue(!build(fix, "--fixCase").contains("differs in case"));
    }
}
