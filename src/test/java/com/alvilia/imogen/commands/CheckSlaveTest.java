package com.alvilia.imogen.commands;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alvilia.imogen.utils.StringMap;

/**
 * The local slave version check of a Build (--checkSlave=Strict). The local slave is played by a
 * listener on 127.0.0.1:8113 that answers "Get Status" as an older slave would; distribution goes
 * to an absent coordinator, so nothing is multicast.
 */
class CheckSlaveTest {

    @Test
    void strictFailsOnAnOlderLocalSlaveWithNoUpdateAtHand(@TempDir Path tmp) throws Exception {
        Path ws = CommandLineJobsTest.workspace(tmp.resolve("ws"), CommandLineJobsTest.TARGETS);
        Files.writeString(Files.createDirectories(tmp.resolve("home/.imogen")).resolve("user.settings"),
            "global.networkAdaptor=127.0.0.1\n");

        try (ServerSocket oldSlave = new ServerSocket(8113, 50, InetAddress.getByName("127.0.0.1"))) {
            Thread answer = new Thread(() -> {
                StringMap status = new StringMap();
                status.put("version", "2.2.9");
                status.put("team", "e2e");
                while (true) {
                    try (Socket s = oldSlave.accept()) {
                        new DataInputStream(s.getInputStream()).readUTF();
                        new DataOutputStream(s.getOutputStream()).writeUTF(status.serialize('|'));
                    } catch (IOException closed) {
                        return;
                    }
                }
            });
            answer.setDaemon(true);
            answer.start();

            Process p = new ProcessBuilder(List.of(
                    System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                    "-Djava.library.path=" + System.getProperty("java.library.path"),
                    "-Duser.home=" + tmp.resolve("home"), "-Djava.awt.headless=true",
                    "-cp", System.getProperty("java.class.path"), Build.class.getName(),
                    "t.targets", "Debug", "--checkSlave=Strict", "--peerToPeer=false", "--coordinators=127.0.0.1"))
                .directory(ws.toFile()).redirectErrorStream(true).start();
            try {
                String out = new String(p.getInputStream().readAllBytes(), UTF_8);
                assertTrue(p.waitFor(120, TimeUnit.SECONDS), out);
                assertEquals(3, p.exitValue(), out);
                assertTrue(out.contains("Local slave version 2.2.9 does not match"), out);
                assertTrue(out.contains("Slave incorrect version and check slave option is set to 'strict'"), out);
            } finally {
                p.destroyForcibly();
            }
        }
    }
}
