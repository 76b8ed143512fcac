package com.alvilia.imogen.coordinator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alvilia.imogen.ProgramRun;
import com.alvilia.imogen.commands.StartCoordinator;

class StartCoordinatorTest {

    /** The window opens, titled with the loopback address the builders reach it on; the console lines carry the time. */
    @Test
    void windowOpensAndBuildersConnectOnLoopback(@TempDir Path tmp) throws Exception {
        try (ProgramRun coordinator = new ProgramRun(tmp.resolve("home"), tmp, true, StartCoordinator.class)) {
            String shell = coordinator.await("SHELL Imogen Coordinator", 60);
            assertTrue(shell.contains("/127.0.0.1"), shell);
            new Socket("127.0.0.1", 8115).close();
            // Each console line starts with the time of day, from hours to milliseconds.
            assertTrue(coordinator.output().matches("(?s).*\\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\[Coordinator\\] Starting\n.*"), coordinator.output());
        }
    }
}
