package com.alvilia.imogen.slave;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alvilia.imogen.BuildInfo;
import com.alvilia.imogen.ProgramRun;
import com.alvilia.imogen.commands.StartSlave;
import com.alvilia.imogen.utils.StringMap;

/**
 * StartSlave as the user starts it, with global.networkAdaptor=127.0.0.1 and the cache and
 * workspace in a temporary folder.
 */
class StartSlaveTest {

    @TempDir
    Path tmp;

    ProgramRun startSlave(String... more) throws IOException {
        String[] args = {"--remoteAdmin=false", "--team=e2e",
            "--localCache=" + tmp.resolve("cache"), "--localWorkspace=" + tmp.resolve("workspace")};
        String[] all = new String[args.length + more.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        return new ProgramRun(tmp.resolve("home"), tmp, more.length > 0, StartSlave.class, all);
    }

    /**
     * The local control port answers "Get Status" on the loopback address, as the builder asks it;
     * with the native library loaded the slave carries no error, so "Pause" shows as paused.
     */
    @Test
    void answersGetStatusOnLoopback() throws Exception {
        try (ProgramRun slave = startSlave()) {
            long deadline = System.currentTimeMillis() + 60_000;
            while (true) {
                try {
                    StringMap status = command("Get Status");
                    assertEquals(BuildInfo.VERSION, status.get("version"), slave.output());
                    assertEquals("e2e", status.get("team"), slave.output());
                    assertNull(status.get("error"), slave.output());
                    break;
                } catch (IOException notYet) {
                    if (System.currentTimeMillis() > deadline)
                        fail("No answer on 127.0.0.1:8113: " + notYet + "\n" + slave.output());
                    Thread.sleep(500);
                }
            }
            try (Socket socket = new Socket("127.0.0.1", 8113)) {
                new DataOutputStream(socket.getOutputStream()).writeUTF("Pause");
                assertEquals(-1, socket.getInputStream().read());
            }
            assertEquals("1", command("Get Status").get("paused"), slave.output());
        }
    }

    static StringMap command(String command) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", 8113)) {
            new DataOutputStream(socket.getOutputStream()).writeUTF(command);
            return StringMap.deserialize(new DataInputStream(socket.getInputStream()).readUTF());
        }
    }

    /** A bad option value ends the slave with the error that it logs, on the console. */
    @Test
    void badOptionValueIsReported() throws Exception {
        try (ProgramRun slave = new ProgramRun(tmp.resolve("home"), tmp, false, StartSlave.class, "--numWorkers=many")) {
            slave.exitCode(60);
            assertTrue(slave.output().contains("Error running slave\njava.lang.NumberFormatException: For input string: \"many\""),
                slave.output());
        }
    }

    @Test
    void monitorPutsUpTrayIcon() throws Exception {
        try (ProgramRun slave = startSlave("--monitor")) {
            slave.await("TRAY ", 60);
        }
    }
}
