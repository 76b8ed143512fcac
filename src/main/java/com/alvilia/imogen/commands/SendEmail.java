/*
 * Command-line entry point that sends a mail through Mailer to a recipient with a subject and
 * message, attaching the file named by an optional fourth argument.
 */
package com.alvilia.imogen.commands;

import com.alvilia.imogen.utils.Mailer;

import java.io.File;

/** Sends an e-mail from the command line. */
@SuppressWarnings({"PMD.SystemPrintln"})
public class SendEmail {

    public static void main(String[] args) {

        if (args.length == 1 && args[0].equals("--help")) {
            System.out.println("Arguments:\n\nSendEmail <to> <subject> <message>" + " [< file>]\n");
            return;
        }

        // Any argument count other than three or four prints the usage and sends nothing.
        if (args.length != 3 && args.length != 4) {
            System.out.println("Arguments:\n\nSendEmail <to> <subject> <message>" + " [< file>]\n");
            return;
        }

        File attachment;

        if (args.length == 3)
            attachment = null;
        else
            attachment = new File(args[3]);

        Mailer.sendMail(args[0], args[1], args[2], attachment);
    }

}
