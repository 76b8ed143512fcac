package com.alvilia.imogen.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.alvilia.imogen.commands.Build;
import com.alvilia.imogen.commands.CommandLineJobsTest;
import com.alvilia.imogen.commands.SendEmail;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

/**
 * The mail jobs (SendEmail, crash reports) against a real SMTP server on the loopback interface.
 * The program's SMTP port is the default 25; global.smtp in the temporary user.settings points
 * the program at 127.0.0.1. Binding port 25 needs root (or CAP_NET_BIND_SERVICE), as in .ci/run.
 */
class MailJobTest {

    @RegisterExtension
    static GreenMailExtension smtp = new GreenMailExtension(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

    /** A scanner class that cannot be loaded: its static initialiser throws. */
    static class BrokenScanner {
        static {
            if (Boolean.TRUE) {
                throw new IllegalStateException("broken scanner");
            }
        }
    }

    @TempDir
    Path tmp;
    Path ws;

    @BeforeEach
    void settings() throws Exception {
        ws = Files.createDirectories(tmp.resolve("ws"));
        Path dir = Files.createDirectories(tmp.resolve("home/.imogen"));
        Files.writeString(dir.resolve("user.settings"),
            "global.smtp=127.0.0.1\nglobal.emailAddress=builder@test.example\nglobal.emailBugReports=true\n");
    }

    String run(Class<?> command, String... args) throws Exception {
        return CommandLineJobsTest.runIn(tmp.resolve("home"), ws, command, args).out();
    }

    @Test
    void sendEmailSendsTextAndAttachment() throws Exception {
        Files.writeString(ws.resolve("log.txt"), "attached text");
        String out = run(SendEmail.class, "team@test.example", "Nightly", "All built.", "log.txt");

        assertTrue(smtp.waitForIncomingEmail(10_000, 1), out);
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("Nightly", mail.getSubject());
        assertEquals("builder@test.example", mail.getFrom()[0].toString());
        assertEquals("team@test.example", mail.getAllRecipients()[0].toString());
        Multipart parts = (Multipart) mail.getContent();
        assertEquals("All built.", GreenMailUtil.getBody(parts.getBodyPart(0)));
        assertEquals("log.txt", parts.getBodyPart(1).getFileName());
        assertEquals("attached text", GreenMailUtil.getBody(parts.getBodyPart(1)));
    }

    @Test
    void buildErrorIsMailedAsCrashReport() throws Exception {
        Files.writeString(ws.resolve("t.targets"), "<project>\n"
            + "  <configurations><configuration name=\"Debug\"/></configurations>\n"
            + "  <tools><scanner><class>" + BrokenScanner.class.getName() + "</class><extensions>txt</extensions></scanner>\n"
            + "  <tool-set name=\"local\" os=\"*\">\n"
            + "    <tool name=\"copier\"><command>cp</command><arguments>$(job.in) $(job.out)</arguments></tool>\n"
            + "  </tool-set></tools>\n"
            + "  <rules><rule><step>Copy</step><tool>copier</tool><in>?.txt</in><out>?.out</out></rule></rules>\n"
            + "  <target export=\"false\"><file>a.out</file></target>\n"
            + "</project>\n");
        Files.writeString(ws.resolve("a.txt"), "a\n");
        String out = run(Build.class, "t.targets", "Debug", "--noDistribute", "--validate=false");

        assertTrue(smtp.waitForIncomingEmail(10_000, 1), out);
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("crash-reports@mail.example", mail.getAllRecipients()[0].toString());
        assertTrue(mail.getSubject().startsWith("Imogen Bug Report: java.lang.ExceptionInInitializerError"), mail.getSubject());
        String body = GreenMailUtil.getBody(((Multipart) mail.getContent()).getBodyPart(0));
        assertTrue(body.contains("broken scanner") && body.contains("global.smtp=127.0.0.1"), body);
    }
}
