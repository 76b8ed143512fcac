/*
 * Parses a name-filter string into a set of target type names, using a DefaultGroup instance as
 * the fallback, and prints the set back as its names joined by " & ".
 */
package com.alvilia.imogen;

public class TargetTypeSet extends NameFilter
{
    private static TargetTypeSet defaultInstance = new DefaultGroup();
    
    public static TargetTypeSet parse(String str)
    {
        return (TargetTypeSet)NameFilter.parse(str, defaultInstance, TargetTypeSet.class);
    }
    
    @Override
    public String toString()
    {
        StringBuilder b = new StringBuilder();
        
        for (String name : (Iterable<String>)values) {
            if (b.length() > 0) {
                b.append(" & ");
            }
            
            // An empty name stands for the default entry; for example, values "" and "x86" in that
            // order print as "<default> & x86".
            if (name.length() == 0) {
                b.append("<default>");
            }
            else {
                b.append(name);
            }
        }
        
        return b.toString();
    }
}
