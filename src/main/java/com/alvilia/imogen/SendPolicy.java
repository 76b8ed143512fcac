/*
 * Three policies, from never to preferred, for sending jobs that need a tool to other machines.
 */
package com.alvilia.imogen;

public enum SendPolicy
{
    Never("Never send this tool to other machines"),
    Cautious("Send jobs that need this tool to other machines if they are not installed"),
    Prefer("Send jobs that need this tool to other machines where possible");

    SendPolicy(String description) { }
}
