package com.alvilia.imogen.scanners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alvilia.imogen.commands.Build;
import com.alvilia.imogen.commands.CommandLineJobsTest;
import com.alvilia.imogen.commands.CommandLineJobsTest.Run;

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
        Run run = CommandLineJobsTest.runIn(tmp.resolve("home"), ws, Build.class, "t.targets", "Debug", "--noDistribute", option);
        assertEquals(0, run.code(), run.out());
        return run.out();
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
