/*
 * Turns strings from a remote worker into XML-style log records tagged with that worker's remote
 * address. Strings carrying the launch prefix become started elements with the prefix removed, and
 * all other strings become output elements.
 */
package com.alvilia.imogen.commands;

import com.alvilia.imogen.builder.remote.RemoteWorker;
import com.alvilia.imogen.utils.XmlUtil;

import java.util.Observable;
import java.util.Observer;

final class HostOutputObserver implements Observer {

    private String host;
    private int prefixLength;

    HostOutputObserver(RemoteWorker worker) {
        this.host = worker.getConnection().socket().getRemoteSocketAddress().toString();
        // Length of the launch prefix, used to cut it off so only the text after it is escaped and
        // logged.
        this.prefixLength = "[CP:LAUNCH] ".length();
    }

    public final void update(final Observable o, final Object arg) {

        // Only String notifications are handled; anything else, including null, is ignored.
        if (arg == null || !(arg instanceof String))
            return;

        String string = (String) arg;

        if (string.startsWith("[CP:LAUNCH] ")) {
            Launch.log("<started host=\"" +
                                  host +
                                  "\">" +
                                  XmlUtil.escapeXml(string.substring(prefixLength)) +
                                  "</started>");
            return;
        }

        Launch.log("<output host=\"" + host + "\">" + XmlUtil.escapeXml((String) arg) + "</output>");
    }

}
