/*
 * A ValueSet parsed from console text, with AnySetSpec as the default. It prints its values joined
 * by " & ".
 */
package com.alvilia.imogen;

import java.util.Iterator;

public class SetSpec extends ValueSet
{
    private static SetSpec DEFAULT = new AnySetSpec();

    public static SetSpec parse(String consoleRepresentation)
    {
        return (SetSpec)parse(consoleRepresentation, DEFAULT, SetSpec.class);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        Iterator it = values.iterator();
        while(it.hasNext())
        {
            String s = (String)it.next();
            if(sb.length() > 0)
                sb.append(" & ");
            // An empty value is shown as <default>, so values "" and "x" print as "<default> & x".
            if(s.length() == 0)
                sb.append("<default>");
            else
                sb.append(s);
        }

        return sb.toString();
    }
}
