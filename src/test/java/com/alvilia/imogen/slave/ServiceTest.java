package com.alvilia.imogen.slave;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alvilia.imogen.commands.StartSlave;
import com.alvilia.imogen.utils.StringMap;

/**
 * The slave as an OS service: the Tanuki wrapper (Debian service-wrapper, with the wrapper.jar of
 * libservice-wrapper-java first on the class path) runs Service with StartSlave as its start class
 * and "StartSlave --stop" as its stop class. Stopping the wrapper stops the slave through that class.
 */
class ServiceTest {

    static final Path WRAPPER = Paths.get("/usr/sbin/wrapper");
    static final Path WRAPPER_JAR = Paths.get("/usr/share/java/wrapper.jar");

    @Test
    void wrapperStartsAndStopsTheSlave(@TempDir Path tmp) throws Exception {
        assumeTrue(Files.isExecutable(WRAPPER) && Files.isRegularFile(WRAPPER_JAR),
            "needs Debian packages service-wrapper and libservice-wrapper-java");
        Files.writeString(Files.createDirectories(tmp.resolve("home/.imogen")).resolve("user.settings"),
            "global.networkAdaptor=127.0.0.1\n");

        StringBuilder conf = new StringBuilder()
            .append("wrapper.java.command=").append(System.getProperty("java.home")).append("/bin/java\n")
            .append("wrapper.java.mainclass=").append(Service.class.getName()).append('\n')
            .append("wrapper.java.library.path.1=/usr/lib/jni\n")
            .append("wrapper.java.additional.1=-Duser.home=").append(tmp.resolve("home")).append('\n')
            .append("wrapper.java.classpath.1=").append(WRAPPER_JAR).append('\n');
        String[] classPath = System.getProperty("java.class.path").split(File.pathSeparator);
        for (int i = 0; i < classPath.length; i++)
            conf.append("wrapper.java.classpath.").append(i + 2).append('=').append(classPath[i]).append('\n');
        String[] app = {StartSlave.class.getName(), "4", "--remoteAdmin=false", "--team=svc",
            "--localCache=" + tmp.resolve("cache"), "--localWorkspace=" + tmp.resolve("workspace"),
            StartSlave.class.getName(), "true", "1", "--stop"};
        for (int i = 0; i < app.length; i++)
            conf.append("wrapper.app.parameter.").append(i + 1).append('=').append(app[i]).append('\n');
        Path confFile = tmp.resolve("slave.conf");
        Files.writeString(confFile, conf);

        Path console = tmp.resolve("console.out");
        Process wrapper = new ProcessBuilder(WRAPPER.toString(), confFile.toString())
            .directory(tmp.toFile()).redirectErrorStream(true).redirectOutput(console.toFile()).start();
        try {
            StringMap status = awaitStatus(console);
            assertEquals("svc", status.get("team"), Files.readString(console, UTF_8));

            wrapper.destroy();  // SIGTERM: the wrapper calls the stop class and waits for the JVM
            assertTrue(wrapper.waitFor(60, TimeUnit.SECONDS), Files.readString(console, UTF_8));
            assertTrue(Files.readString(console, UTF_8).contains("<-- Wrapper Stopped"), Files.readString(console, UTF_8));
            assertThrows(IOException.class, () -> new Socket("127.0.0.1", 8113).close());
        } finally {
            wrapper.destroyForcibly();
            wrapper.waitFor(30, TimeUnit.SECONDS);
        }
    }

    static StringMap awaitStatus(Path console) throws Exception {
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", 8113)) {
                new DataOutputStream(socket.getOutputStream()).writeUTF("Get Status");
                return StringMap.deserialize(new DataInputStream(socket.getInputStream()).readUTF());
            } catch (IOException notYet) {
                if (System.currentTimeMillis() > deadline)
                    fail("No answer on 127.0.0.1:8113: " + notYet + "\n" + Files.readString(console, UTF_8));
                Thread.sleep(500);
            }
        }
    }
}
