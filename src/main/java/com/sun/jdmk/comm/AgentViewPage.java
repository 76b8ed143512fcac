/*
 * Builds the HTML Agent View page for an MBean server and appends it to the page buffer inherited
 * from HtmlPageBase. A request starting with /Filter supplies an object-name pattern; any other
 * request lists all MBeans. The matching names are sorted and listed, grouped under a heading per
 * domain, each with a link to its own view page. User-supplied filter text is HTML-escaped before
 * it is echoed, and an invalid filter produces an error instead of the list.
 */
package com.sun.jdmk.comm;

import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import com.sun.jdmk.tracing.Trace;

final class AgentViewPage extends HtmlPageBase
{
    /**
     * Creates a new instance of AgentViewPage.
     */
    public AgentViewPage(MBeanServer srv, boolean edit, boolean filter) {
        super(srv, true, true);
    }

    /**
     * Write the complete HTML page in the current Stringbuffer.
     */
    public final void handleRequest(String request) {
        // Here we build the Agent View page.
        if (Trace.isSelected(1, 16))
            HtmlPageBase.logDebug("HtmlMasterPage","buildPage",
                "Handle request = "+request);

        writeLine(title("[JDMK5.1_r01] Agent View"));
        writeLine(header(null));
        writeLine("<TABLE WIDTH=100%>");
        writeLine("<TR>");
        writeLine("<TD VALIGN=middle><H2>Agent View</H2></TD>");
        writeLine("<TD ALIGN=right VALIGN=top>[JDMK5.1_r01]</TD>");
        writeLine("</TR></TABLE>");

        // The form submits its single field as fstr with GET, so the browser requests
        // /Filter?fstr=..., which is the request shape parsed below.
        writeLine("<FORM ACTION=" + "/Filter" + " METHOD=GET>");
        ObjectName onamePattern = null;

        // Any other request lists every MBean, since onamePattern stays null.
        if (request.startsWith("/Filter")) {
            // Skips "/Filter", one separator and the five characters "fstr=". For
            // "/Filter?fstr=a:*" it starts at index 13 and yields "a:*". A request shorter than 13
            // characters yields an empty filter.
            String p = decodeFilter(request.substring(Math.min(request.length(), "/Filter"
                                                      .length()+1+5)));

            try {
                // A filter that is not a valid object name stops the page at the error below, and
                // no MBean list is written.
                onamePattern = new ObjectName(p);
            } catch (MalformedObjectNameException e) {
                if (Trace.isSelected(2, 16)) {
                    HtmlPageBase.logError("HtmlMasterPage",
                                    "buildPage", "Exception = " + e);
                }
                showError("Invalid Filter [" + htmlEscape(p) + "]",
                          "474 Malformed ObjectName");
                return;
            }

            // The filter is echoed back escaped, so the field shows the current filter and any
            // quotes or angle brackets in it stay inside the value attribute.
            writeLine("Filter by object name: <INPUT type=text name=fstr value=\""
                      +htmlEscape(p)+"\">");
        } else
            writeLine("Filter by object name: <INPUT type=text name=fstr "+
                      "value=*:*>");
        writeLine("</FORM><BR>");

        Set nameSet = null;
        String domain = null;

        writeLine("<TABLE WIDTH=100%>");
        writeLine("<TR>");
        writeLine("<TD>");
        writeLine("This agent is registered on the domain ");
        writeLine("<STRONG><EM>"+server.getDefaultDomain()+
                  "</EM></STRONG>.");
        // A null pattern with a null query matches every registered name.
        nameSet = server.queryNames(onamePattern,null);
        // When no set comes back, the page is finished here with a no-MBeans note.
        if (nameSet == null) {
            if (Trace.isSelected(1, 16))
                HtmlPageBase.logDebug("HtmlMasterPage","buildPage",
                                "no objects");
            writeLine("<BR>This page contains no MBeans.</TD></TR>");
            writeLine("</TABLE>");
            writeLine("<HR>");
            output.append("</BODY>\r\n</HTML>\r\n");
            return;
        }
        if (Trace.isSelected(1, 16))
            HtmlPageBase.logDebug("HtmlMasterPage","buildPage",
                            nameSet.size()+" object(s)");

        writeLine("<BR>This page contains <STRONG>"+nameSet.size()+
                  "</STRONG> MBean(s).</TD>");
        writeLine("<TD ALIGN=\"right\">");
        if(adminEnabled) {
            writeLine("<FORM ACTION=\"/Admin/Main/\" METHOD=GET>");
            writeLine("<INPUT TYPE=submit VALUE=\"Admin\">");
            writeLine("</FORM>");
            writeLine("</TD></TR>");
        }
        writeLine("</TABLE>");
        writeLine("<HR>");
        writeLine("<H4>List of registered MBeans by domain:</H4>");

        // Sort the object names so that they are grouped by domain
        Object[] nameArray = nameSet.toArray();
        int size = nameSet.size();
        String names[] = new String[size];
        // Names are compared as strings, so each ObjectName is first converted with toString.
        for (int i=size-1;i>=0;i--) {
            names[i]=nameArray[i].toString();
        }
        sort(names,0,size-1);

        boolean done = false;
        while (!done) {
            int i=0;
            for (i=0;i<size;i++) {
                String       fullName = names[i];
                // For "a:type=x" colon is 1, which gives domain "a" and name "type=x"; a string
                // without a colon gets an empty domain and keeps the whole string as its name.
                int          colon    = fullName.indexOf(':');

                if (colon < 0) colon = 0;

                String nextDomain     = fullName.substring(0, colon);
                   String nextName       = fullName.substring(colon + 1);
                   String label          = displayName(nextName);

                // A new domain heading opens whenever the domain differs from the previous entry,
                // so equal domains must be adjacent after sorting. The first entry opens the outer
                // list, and each later change closes the previous inner list.
                if (!nextDomain.equals(domain) || (domain==null)) {
                    if (domain == null) {
                        writeLine("<UL type=circle>");
                    } else {
                        writeLine("</UL><P>"); // domains
                    }
                    domain=nextDomain;

                    writeLine("<LI><STRONG>"+htmlEscape(domain)+"</STRONG>");
                    writeLine("<UL type=disc>");
                }

                writeLine("<LI><A HREF=\"/ViewObjectRes"+viewLink(fullName)+"\">"
                          +label+"</A>");
            }
            // After the for loop, i equals size, so both open lists are closed and the while loop
            // ends.
            if (i == size) {
                done=true;
                writeLine("</UL></UL>"); // beans, domains
            } else {
                domain=null;
                continue;
            }
        }

        output.append("</BODY>\r\n</HTML>\r\n");
    }

    /**
     * Replaces the five characters that are special in HTML text and attributes with entities, so
     * "a<b" becomes "a&lt;b"; other characters are copied unchanged, and null is returned as null.
     */
    private static String htmlEscape(String s) {
        if (s == null) return null;
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
