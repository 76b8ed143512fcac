package com.alvilia.imogen.slave.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alvilia.imogen.ProgramRun;
import com.alvilia.imogen.commands.StartSlave;

/**
 * Remote administration of a slave started as the user starts it (--remoteAdmin is on by default):
 * the JMXMP connector on 5555 and the HTML adaptor on --remoteAdminPort, both reached on 127.0.0.1.
 */
class JmxAdminTest {

    @Test
    void jmxmpAndHtmlAdministerTheSlave(@TempDir Path tmp) throws Exception {
        int htmlPort;
        try (ServerSocket free = new ServerSocket(0)) {
            htmlPort = free.getLocalPort();
        }
        try (ProgramRun slave = new ProgramRun(tmp.resolve("home"), tmp, false, StartSlave.class,
                "--team=e2e", "--remoteAdminPort=" + htmlPort,
                "--localCache=" + tmp.resolve("cache"), "--localWorkspace=" + tmp.resolve("workspace"))) {
            ObjectName name = new ObjectName("Imogen Slave:id=slave");
            try (JMXConnector jmx = connect(slave)) {
                MBeanServerConnection server = jmx.getMBeanServerConnection();
                long deadline = System.currentTimeMillis() + 30_000;
                while (!"Ready".equals(server.getAttribute(name, "CurrentStatus"))
                        && System.currentTimeMillis() < deadline)
                    Thread.sleep(200);
                assertEquals("Ready", server.getAttribute(name, "CurrentStatus"), slave.output());
                assertTrue(server.isRegistered(new ObjectName("Imogen Slave:id=options")));

                server.invoke(name, "togglePause", null, null);
                assertEquals("Paused", server.getAttribute(name, "CurrentStatus"), slave.output());
                server.invoke(name, "togglePause", null, null);
                assertEquals("Ready", server.getAttribute(name, "CurrentStatus"), slave.output());
            }

            String page;
            try (InputStream in = new URL("http://127.0.0.1:" + htmlPort + "/").openStream()) {
                page = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            }
            assertTrue(page.contains("id=slave") && page.contains("id=options"), page);
        }
    }

    private static JMXConnector connect(ProgramRun slave) throws Exception {
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            try {
                return JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:jmxmp://127.0.0.1:5555"));
            } catch (IOException notYet) {
                if (System.currentTimeMillis() > deadline)
                    fail("No JMXMP on 127.0.0.1:5555: " + notYet + "\n" + slave.output());
                Thread.sleep(500);
            }
        }
    }
}
