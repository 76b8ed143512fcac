/*
 * Describes one build step: a name, the tool that runs it, its target types, and lists of
 * BuildOutput inputs and outputs. construct fills these from XML after ToolBase's own construct,
 * names unnamed inputs "in" and unnamed outputs "out", and rejects an input named "out" or an
 * output named "in". Static helpers match a file name against a pattern with one wildcard
 * character, case-insensitively, and pull out the part the wildcard covered. Steps compare equal
 * when their input and output paths match ignoring case and order, and sort by name.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class Step extends ToolBase implements Constructible, Browsable, Serializable, Comparable
{
    public String name;

    public List inputs;
    public List outputs;

    public String tool;

    static boolean hasSingleCharWildcard(String s)
    {
        if (s.indexOf("?") != -1)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    static boolean hasMultiCharWildcard(String s)
    {
        if (s.indexOf("*") != -1)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * The wildcard is split at the first separator, and the filename must start with the left part
     * and end with the right part, ignoring case. Example with '*': "a*.c" matches "ab.c". A
     * wildcard without the separator never matches, nor does a filename shorter than the two
     * parts together.
     */
    public static boolean matchesAroundSeparator(char separator, String wildcard, String filename)
    {
        int index = wildcard.indexOf(separator);
        if (index == -1)
        {
            return false;
        }

        // The filename must cover both literal parts: "a*.c" has three literal characters, so
        // "a.c" passes with an empty middle and "ab" fails.
        if (filename.length() < wildcard.length() - 1)
        {
            return false;
        }

        // The left part is the wildcard's first index characters, matched at the start of the
        // filename.
        if (!regionMatchesIgnoreCase(filename, 0, wildcard, 0, index))
        {
            return false;
        }

        // For "a*.c" the separator is at 1, so the right part is the final 2 characters, ".c",
        // compared against the end of the filename.
        int rhsLength = wildcard.length() - (index + 1);

        if (!regionMatchesIgnoreCase(filename, filename.length() - rhsLength, wildcard, index + 1, rhsLength))
        {
            return false;
        }

        return true;
    }

    /**
     * Out-of-range regions return false instead of throwing; characters are compared after
     * Character.toLowerCase.
     */
    private static boolean regionMatchesIgnoreCase(String str1, int str1offset, String str2, int str2offset, int len)
    {
        int end = len;
        int sourceLength = str1.length();
        int destinationLength = str2.length();

        if ((str1offset < 0) || (str1offset + len > sourceLength))
        {
            return false;
        }

        if ((str2offset < 0) || (str2offset + len > destinationLength))
        {
            return false;
        }

        while (end-- > 0)
        {
            if (Character.toLowerCase(str1.charAt(str1offset++)) != Character.toLowerCase(str2.charAt(str2offset++)))
            {
                return false;
            }
        }

        return true;
    }

    public String toString()
    {
        return name + " using " + tool;
    }

    public final BuildOutput getInput(int i)
    {
        return (BuildOutput)inputs.get(i);
    }

    public final BuildOutput getOutput(int i)
    {
        return (BuildOutput)outputs.get(i);
    }

    final String getOutputName(int i)
    {
        return ((BuildOutput)outputs.get(i)).getPath();
    }

    /**
     * wc must contain c, since indexOf returning -1 makes substring throw. The prefix length
     * equals the separator index, so the middle starts there. Example: wc "lib*.A", filename
     * "libFoo.a": separator 3, suffix ".a", result substring(3, 6) = "Foo", in the filename's own
     * case. A wrong prefix or suffix raises BuildException.
     */
    static String extractWildcardPart(char c, String wc, String filename)
    {
        int separator = wc.indexOf(c);

        String filenameLowerCase = filename.toLowerCase();
        String wcPrefixLowerCase = wc.substring(0, separator).toLowerCase();

        if (!filenameLowerCase.startsWith(wcPrefixLowerCase))
        {
            throw new BuildException(filename + " did not match " + wc);
        }

        String wcSuffix = wc.substring(separator + 1).toLowerCase();
        int suffixLength = wcSuffix.length();

        if (!filenameLowerCase.endsWith(wcSuffix))
        {
            throw new BuildException(filename + " did not match " + wc);
        }

        return filename.substring(separator, filename.length() - suffixLength);
    }

    /**
     * Identical list objects are equal at once; otherwise the counts must match and each of this
     * step's output paths, then input paths, must occur somewhere in the other step's list,
     * ignoring case and order. Names, tools and target types are not compared.
     */
    public boolean equals(Object obj)
    {
        if (obj instanceof Step)
        {
            Step other = (Step)obj;

            if ((inputs == other.inputs) && (outputs == other.outputs))
            {
                return true;
            }

            if ((other.inputs.size() != inputs.size()) || (other.outputs.size() != outputs.size()))
            {
                return false;
            }

            // check they all match
            for (int i = 0; i < outputs.size(); i++)
            {
                // search for same output in other step
                String ourName = getOutputName(i);

                    boolean found = false;

                    for (int j = 0; j < other.outputs.size(); j++)
                    {
                        if (other.getOutputName(j).equalsIgnoreCase(ourName))
                        {
                            found = true;
                            break;
                        }
                    }

                    if (!found)
                    {
                        return false;
                    }
            }

            for (int i = 0; i < inputs.size(); i++)
            {
                String ourName = getInput(i).getPath();

                    boolean found = false;

                    for (int j = 0; j < other.inputs.size(); j++)
                    {
                        if (other.getInput(j).getPath().equalsIgnoreCase(ourName))
                        {
                            found = true;
                            break;
                        }
                    }

                    if (!found)
                    {
                        return false;
                    }
            }

            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Produces "For o1, o2 from i1 use tool (types)", with each list joined by ", ".
     */
    public final String describe()
    {
        String allInputs = "";
        String allOutputs = "";

        for (int i = 0; i < inputs.size(); i++)
        {
            if (i != 0)
            {
                allInputs += ", ";
            }

            allInputs += inputs.get(i);
        }

        for (int i = 0; i < outputs.size(); i++)
        {
            if (i != 0)
            {
                allOutputs += ", ";
            }

            allOutputs += outputs.get(i);
        }

        return "For " + allOutputs + " from " + allInputs + " use " + tool + " (" + targetTypes + ")";
    }

    /**
     * Input and output lists are skipped while null, as they are before construct.
     */
    public void browse(BuildManager job, Collection out)
    {
        super.browse(job, out);

        out.add("Name: " + name);
        out.add("Tool: " + tool);

        if (inputs != null)
        {
            out.add(new NodeCollection("Inputs", inputs));
        }

        if (outputs != null)
        {
            out.add(new NodeCollection("Outputs", outputs));
        }

        out.add("Target Types: " + targetTypes);
    }

    public final int getOutputCount()
    {
        return outputs.size();
    }

    /**
     * Only entries with an empty name are changed, so explicit names survive; this must run before
     * the name checks in construct.
     */
    private static void applyDefaultDirection(List outputs, String direction)
    {
        int i;
        for (i = 0; i < outputs.size(); i++)
        {
            BuildOutput io = (BuildOutput)outputs.get(i);
            
            if (io.getName().length() == 0) io.setName(direction);
        }
    }

    public final int getInputCount()
    {
        return inputs.size();
    }

    public final void setTargetTypes(TargetTypes ts)
    {
        targetTypes = ts;
    }

    /**
     * The step and tool children are required; the tool text is resolved through the parser, while
     * target-types is optional and parsed from empty text when absent.
     */
    public void construct(DocumentParser parser, Object arg, XmlElement element) throws LocatedException
    {
        super.construct(parser, element);

        // Attributes
        name = element.getRequiredChild("step").getText().trim();
        tool = parser.resolveValue(null, element.getRequiredChild("tool").getText().trim());
        targetTypes = TargetTypes.parseTargetTypes(element.getChildText("target-types", ""));

        // Components
        inputs = parser.createElements(BuildOutput.class, this, element.getChildrenNamed("in"));
        outputs = parser.createElements(BuildOutput.class, this, element.getChildrenNamed("out"));
        applyDefaultDirection(inputs, "in");
        applyDefaultDirection(outputs, "out");

        // Runs after the defaults, so an unnamed input has become "in" and passes; only an
        // explicit wrong name fails.
        for (Iterator i = inputs.iterator(); i.hasNext();)
        {
            BuildOutput input = (BuildOutput)i.next();
            if (input.getName().equals("out"))
            {
                throw new LocatedException(name + ": Input " + input + " has output name");
            }
        }

        for (Iterator i = outputs.iterator(); i.hasNext();)
        {
            BuildOutput output = (BuildOutput)i.next();
            if (output.getName().equals("in"))
            {
                throw new LocatedException(name + ": Output " + output + " has input name");
            }
        }
    }

    /**
     * Orders by name, case-sensitively, independent of what equals compares.
     */
    public int compareTo(Object other)
    {
        Step o = (Step)other;
        return name.compareTo(o.name);
    }
}
