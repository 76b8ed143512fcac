package com.alvilia.imogen.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alvilia.imogen.ProgramRun;

/**
 * The Build options that take the user's input while the build runs, each from the start command
 * in a child JVM, on the two-target workspace of {@link CommandLineJobsTest}.
 */
class InteractiveJobsTest {

    @TempDir
    Path tmp;
    Path ws;

    @BeforeEach
    void workspace() throws Exception {
        ws = CommandLineJobsTest.workspace(tmp.resolve("ws"), CommandLineJobsTest.TARGETS);
    }

    /** "quit" typed on stdin cancels a running build: exit code 1001 (233 as the OS keeps it). */
    @Test
    void quitOnStdinCancelsTheBuild() throws Exception {
        // The copy rule waits: its script notes its pid, so the test can end it.
        Files.writeString(ws.resolve("slow.sh"), "echo $$ > slow.pid\nexec sleep 60\n");
        Files.writeString(ws.resolve("t.targets"), CommandLineJobsTest.TARGETS.replace(
            "<command>cp</command><arguments>", "<command>sh</command><arguments>slow.sh "));
        try (ProgramRun build = new ProgramRun(tmp.resolve("home"), ws, false, Build.class,
                                               "t.targets", "Debug", "--noDistribute", "--stdinMonitor")) {
            build.await("Copy", 60);
            build.send("quit");
            assertEquals(1001 & 0xff, build.exitCode(30), build.output());
            assertTrue(build.output().contains("Build Cancelled"), build.output());
            assertFalse(Files.exists(ws.resolve("a.out")));
        } finally {
            Path pid = ws.resolve("slow.pid");
            if (Files.exists(pid))
                ProcessHandle.of(Long.parseLong(Files.readString(pid).strip())).ifPresent(ProcessHandle::destroyForcibly);
        }
    }

    /**
     * After an earlier window build in the same home, the target chooser of the build window opens
     * with every tool's targets ticked; only the one left picked (a.out, made by Copy) is built.
     * The chooser opens again in the next run with that pick ticked, and OK builds it alone.
     */
    @Test
    void pickTargetsBuildsOnlyThePickedTargets() throws Exception {
        try (ProgramRun build = new ProgramRun(tmp.resolve("home"), ws, true, Build.class,
                                               "t.targets", "Debug", "--noDistribute", "--window")) {
            assertEquals(0, build.exitCode(60), build.output());
        }
        Files.delete(ws.resolve("a.out"));
        Files.delete(ws.resolve("b.srt"));
        pickAndBuildCopyAlone(Map.of("PICK", "Copy"), "TICKED copier true", "TICKED sorter true");
        Files.delete(ws.resolve("a.out"));
        pickAndBuildCopyAlone(Map.of(), "TICKED Copy true", "TICKED Sort false");
    }

    /** Builds with --pickTargets through {@link Picker}: the chooser shows the given ticks and only a.out is made. */
    private void pickAndBuildCopyAlone(Map<String, String> env, String... ticks) throws Exception {
        try (ProgramRun build = new ProgramRun(env, tmp.resolve("home"), ws, false, Picker.class,
                                               "t.targets", "Debug", "--noDistribute", "--window", "--pickTargets")) {
            build.await("PICKED", 60);
            for (String tick : ticks)
                assertTrue(build.output().contains(tick), build.output());
            assertEquals(0, build.exitCode(60), build.output());
            assertEquals("aaa\n", Files.readString(ws.resolve("a.out")));
            assertFalse(Files.exists(ws.resolve("b.srt")), build.output());
        }
    }

    /**
     * Main of the child JVM: runs Build with the arguments, and in the "Choose targets" dialog
     * prints whether each tool is ticked, opens it and prints whether each target is ticked; with the
     * variable PICK it checks the target of that label and unchecks the others as the user clicks
     * their boxes. Then it presses OK.
     */
    public static final class Picker {
        public static void main(String[] args) throws Exception {
            Thread picker = new Thread(() -> {
                try {
                    while (true) {
                        for (Thread thread : Thread.getAllStackTraces().keySet()) {
                            Display display = Display.findDisplay(thread);
                            try {
                                if (display != null && !display.isDisposed())
                                    display.syncExec(() -> pick(display));
                            } catch (RuntimeException notReady) {
                                // The display is being made or disposed.
                            }
                        }
                        Thread.sleep(250);
                    }
                } catch (Exception e) {
                    System.out.println("PICK FAILED " + e);
                }
            }, "Picker");
            picker.setDaemon(true);
            picker.start();
            Build.main(args);
        }

        private static void pick(Display display) {
            for (Shell shell : display.getShells())
                if (shell.isVisible() && shell.getText().equals("Choose targets")) {
                    for (Control control : controls(shell))
                        if (control instanceof Tree)
                            for (TreeItem tool : ((Tree) control).getItems()) {
                                System.out.println("TICKED " + tool.getText() + " " + tool.getChecked());
                                Event expand = new Event();
                                expand.item = tool;
                                control.notifyListeners(SWT.Expand, expand);
                                tool.setExpanded(true);
                                for (TreeItem target : tool.getItems()) {
                                    System.out.println("TICKED " + target.getText() + " " + target.getChecked());
                                    if (System.getenv("PICK") == null)
                                        continue;
                                    target.setChecked(target.getText().equals(System.getenv("PICK")));
                                    Event event = new Event();
                                    event.item = target;
                                    event.detail = SWT.CHECK;
                                    control.notifyListeners(SWT.Selection, event);
                                }
                            }
                    System.out.println("PICKED");
                    for (Control control : controls(shell))
                        if (control instanceof Button && ((Button) control).getText().equals("OK"))
                            control.notifyListeners(SWT.Selection, new Event());
                    return;
                }
        }

        private static java.util.List<Control> controls(Control control) {
            java.util.List<Control> all = new java.util.ArrayList<>(java.util.List.of(control));
            if (control instanceof Composite)
                for (Control child : ((Composite) control).getChildren())
                    all.addAll(controls(child));
            return all;
        }
    }
}
