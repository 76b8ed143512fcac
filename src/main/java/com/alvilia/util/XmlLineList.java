package com.alvilia.util;

import com.alvilia.imogen.io.IoUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * An XmlLineList is a special parser class for parsing Xml, though it can also be used anywhere where the
 * text being dealt with has one or more substrings to exclude or look for.
 */

public final class XmlLineList extends LinkedList<String> implements Serializable {
    public static final XmlLineList empty = new XmlLineList();
    
    public XmlLineList() {
    }
    
    public XmlLineList(int initSize) {
    }
    
    public XmlLineList(String[] strings) {
        setAll(strings);
    }
    
    public XmlLineList(Object[] objects) {
        String[] strings = new String[objects.length];
        for (int i = 0; i < objects.length; i++)
            strings[i] = objects[i].toString();
        setAll(strings);
    }

    public XmlLineList(String fileName) {
        try {
            // The FileNotFoundException is rethrown as is, undeclared. The File constructor
            // instead wraps it in RuntimeException.
            readLines(new FileReader(fileName));
        } catch (FileNotFoundException e) {
            throw sneakyThrow(e);
        }
    }
    
    public XmlLineList(File file) {
        try {
            readLines(new FileReader(file));
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
    
    public XmlLineList(DataInputStream in) throws IOException {
        // Reads the format writeTo emits: an int count, then that many modified UTF-8 strings. A
        // count of zero or less gives an empty list.
        int n = in.readInt();
        while (n-- > 0)
            add(in.readUTF());
    }
    
    /** Read lines from a reader and push them into this list. */
    private void readLines(Reader r) {
        final BufferedReader br = new BufferedReader(r);
        String currentline;

        // An IOException ends reading early. Lines read before it stay in the list, and
        // closeQuietly is still reached.
        try {
            while ((currentline = br.readLine()) != null) add(currentline);
        } catch (IOException e) {
            e.printStackTrace();
        }

        IoUtils.closeQuietly(br);
    }
    
    /** Get the inside of the given tag name, including all lines *between* the given tag/etc tags, excluding
     * the actual tags themselves. Returns an empty list if the tag isn't included in this list. */
    public final XmlLineList getTagBody(String tagname) {
        XmlLineList content = new XmlLineList();
        XmlLineList params = new XmlLineList();
        splitAtTag(tagname, content, params);
        return content;
    }
    
    /** If tag is a <tag>[stuff]</tag> segment in the xml of this list, lose the tag and move all
     * of the stuff inside the tags into hold, and the tag's attributes into parms. */
    public final boolean splitAtTag(String tagname, XmlLineList hold, XmlLineList parms) {
        String element = "<" + tagname;
        String clip = "</" + tagname;
        String clipr = clip + ">";

        String body = "XML: Looking for <"+tagname+"> from {"+join("|")+"}";
        int index = -1; //-1 is the not found value which helps me determine if something was found or not
        int ind2 = 0; //position of the closing tag on line2, -1 while it isn't found
        int elemlen1 = tagname.length() + 1;
        int tlen = tagname.length();
        int elemlen2 = tlen + 3;

        hold.clear();
        parms.clear();
        //find the line where the tag's body begins, referred to as line 1
        int line1 = 0;
        for (; line1 != size(); line1++) {
            //get the line to check for the tags, -1 on index not found
            index = get(line1).indexOf(element);
            // A match counts only when "<tag" is followed by a space or '>', so "<tagged" does not
            // match "<tag". Only the first occurrence on each line is tested.
            if (index >= 0 && index + element.length() < get(line1).length()) {
                char c = get(line1).charAt(index + element.length());
                if (c == ' ' || c == '>') break; //found the <tag> started
            }
        }
        if (line1 == size()) return false;  //there was no opening tag

        //find the line where the tag's body ends, referred to as line 2
        int line2 = line1;
        //position of the '>' that ends the opening tag
        int tagEnd = get(line1).indexOf('>', index + tlen);
        if (tagEnd < 0) {
            System.out.println("Warning: Malformed XML - could not find end of tag "+element);
            return false;
        }
        // The opening line is searched for the closing tag only when text follows the '>'. Here
        // line2 still equals line1.
        ind2 = tagEnd + 1 < get(line1).length() ? get(line2).indexOf(clipr, tagEnd + 1) : -1; //if shares line1 tag's line (open & close tag)
        int depth = 1;
        String elemSpace = element + " ";
        String elemClip = element + ">";
        // Each later line counts at most one closing and one opening tag, so nesting is tracked
        // only when same-named tags sit on separate lines.
        while (ind2 < 0) { //haven't found line2 (meaning the ending tag) yet
            line2++;
            if (line2 == size()) break; //failure, end of file
            ind2 = get(line2).indexOf(clipr);
            if (ind2 >= 0) depth--; //found </tag>
            if (get(line2).indexOf(elemClip) >= 0 || get(line2).indexOf(elemSpace) >= 0) depth++; //found <tag>
            if (depth != 0) ind2 = -1; //if there are more <tag>s than </tag>s we need to gobble up more lines
        }
        if (line2 == size()) {
            //failure state
            System.out.println("Warning: Malformed XML - could not find closing tag "+clipr);
            return false;
        }

        //position just past "<tag"
        int end;
        end = index + elemlen1;
        //check for suffix parameters
        if (tagEnd != end) {
            String atts = get(line1).substring(index + elemlen1 + 1, tagEnd);
            parms.clear();
            parms.addAll(splitArgs(atts));
        }
        // Middle lines go into hold first, so the rest of line1 goes in front and the head of
        // line2 goes last, keeping document order.
        if (line1 != line2 && line1 + 1 != line2) {
            //not on the same line, move the lines in between into hold.
            hold.moveRange(this, line1 + 1, line2);
            line2 = line1 + 1;
        }

        // This branch is skipped only when line1 is exactly the opening tag. Then the whole line
        // is dropped and line2 moves up by one.
        if (index != 0 || get(line1).length() != tagEnd + 1) {
            if (line1 == line2) {
                //all on one line.
                hold.add(get(line1).substring(tagEnd + 1, ind2));
                // A line that held nothing but <tag>...</tag> is removed. Otherwise the text
                // around the element is joined and kept.
                if (index == 0 && get(line1).length() == ind2 + elemlen2) {
                    remove(line1);
                }
                else {
                    String line = get(line1);
                    line = line.substring(0, index) + line.substring(ind2 + elemlen2);
                    set(line1, line);
                }
                return true;
            }
            String line = get(line1).substring(tagEnd + 1);
            hold.add(0, line);
            set(line1, get(line1).substring(0, index));
        }
        else {
            remove(line1);
            line2 += -1;
        }

        // The closing line follows the same rule. Text before </tag> goes to hold, even when
        // empty, and text after it stays. A line that is only </tag> is removed.
        if (ind2 != 0 || get(line2).length() != elemlen2) {
            hold.add(get(line2).substring(0, ind2));
            end = ind2 + elemlen2;
            set(line2, get(line2).substring(end));
        }
        else {
            remove(line2);
        }

        body = "XML: Chopped: {"+hold.join(",")+"}, {"+parms.join(";")+"}";
        return true;
    }

    /**
     * Splits on whitespace outside double quotes, and the quotes stay in the words. a  "b c" gives
     * a, an empty word and "b c", and the empty word is then dropped.
     */
    private static XmlLineList splitArgs(String text) {
        XmlLineList holdarr = new XmlLineList();
        String word;
        boolean instring = false;
        char c;
        int i = 0;
        while (i < text.length()) {
            c = text.charAt(i);
            if (Character.isWhitespace(c) && !instring) {
                word = text.substring(0, i);
                holdarr.add(word);
                text = text.substring(i + 1);
                i = -1;
            }
            else if (c == '"') {
                instring = !instring;
            }
            i++;
        }
        holdarr.add(text);
        holdarr.removeBlankLines();
        return holdarr;
    }

    public final String join(String str) {
        StringBuilder b;
        int i;
        b = new StringBuilder(size() * 20);
        for (i = 0; i < size(); i++) {
            if (i > 0) b.append(str);
            b.append(get(i));
        }
        return b.toString();
    }

    /** Move all of the elements in the range [start, end) (the end is exclusive!) from 'from'
     * into this list. */
    private void moveRange(XmlLineList from, int start, int end) {
        int i;
        for (i = start; i != end; i++)
            add(from.get(i));
        // Removing at start end - start times works because each removal shifts the next element
        // down to start. With start 2 and end 5, index 2 is removed three times.
        for (i = 0; i != end - start; i++)
            from.remove(start);
    }
    
    private void setAll(String[] list) {
        clear();
        for (int i = 0; i < list.length; i++)
            add(list[i]);
    }
    
    /** Return true if there are no lines in this list, false otherwise. */
    public final boolean isEmptyList() {
        if (size() == 0) return true;
        return false;
    }
    
    /** Lose all lines in this list that are null or have a length of 0(IE empty) */
    public final void removeBlankLines() {
        String line;
        Iterator i = iterator();
        while (i.hasNext()) {
            line = (String) i.next();
            if (line == null || line.length() == 0) i.remove();
        }
    }
    
    /** Read the first line and return it. */
    public final String first() {
        return get(0);
    }
    
    /** Comma-delimit this and return the result. */
    public final String toString() {
        return join(",");
    }
    
    /** Takes the first line of the list and returns that line, and removes it from this list. */
    public final String takeFirst() {
        if (isEmptyList()) return null;
        String ret = get(0);
        remove(0);
        return ret;
    }
    
    /** Trim all the strings in this list. */
    public final XmlLineList trimAll() {
        for (int i = 0; i < size(); i++)
            set(i, get(i).trim());
        return this;
    }
    
    /** Remove nulls and blanks, then trim all, and return that joined by space. */
    public final String normalize() {
        removeBlankLines();
        trimAll();
        return join(" ");
    }
    
    /** Return the named attribute from one of the lines in the xmllinelist, or an empty string if it is not found. */
    public final String getAttribute(String attname) {
        int i;
        attname += "=";
        for (i = 0; i < size(); i++) {
            // Only lines beginning with name= match, as splitArgs yields for the parms of
            // splitAtTag. Quotes are stripped only when present at both ends.
            if (get(i).startsWith(attname)) {
                String value = get(i).substring(attname.length());
                value = value.trim();
                if (value.length() > 1 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') {
                    value = value.substring(1, value.length() - 1);
                    value = value.trim();
                }
                return value;
            }
        }
        return "";
    }
    
    /** Replace a line at a location with another line. */
    public final void replaceLine(int location, String line) {
        set(location, line);
    }
    
    /** Split a string into arguments. Respect whitespace but also quote marks containing
     * whitespace inside. Return a list of each whitespace-delimited argument. */
    public static XmlLineList parseArgs(String text) {
        XmlLineList holdarr;
        String word;
        boolean instring = false;
        char c;
        
        int i = 0;
        holdarr = new XmlLineList();
        while (i < text.length()) {
            c = text.charAt(i);
            if (Character.isWhitespace(c) && !instring) {
                word = text.substring(0, i);
                holdarr.add(word);
                text = text.substring(i + 1);
                i = -1;
            }
            else if (c == '"') {
                instring = !instring;
            }
            i++;
        }
        holdarr.add(text);
        holdarr.removeBlankLines();
        return holdarr;
    }
    
    /** Write this line list out to a file at the given path. Note that line breaks will be
     * system-specific. */
    public final void writeToFile(String filePath) throws FileNotFoundException {
        PrintWriter pw;
        pw = new PrintWriter(filePath);
        for (int i = 0; i < size(); i++)
            pw.println(get(i));
        pw.close();
    }
    
    public final void writeTo(DataOutputStream out) throws IOException {
        // writeUTF throws UTFDataFormatException for a line whose encoded form exceeds 65535
        // bytes, after the count is already written.
        out.writeInt(size());
        for (int i = 0; i < size(); i++)
            out.writeUTF(get(i));
    }
    
    public final String[] toArray() {
        return super.toArray(new String[size()]);
    }

    /** Return true if all lines in this are empty or whitespace, else false. */
    public final boolean isBlank() {
        for (int i = 0; i < size(); i++) {
            String line = get(i);
            for (int j = 0; j < line.length(); j++)
                if (!Character.isWhitespace(line.charAt(j))) return false;
        }
        return true;
    }

    /** Return the original input with surrounding quotes removed, if there are any. */
    public static String unquote(String str) {
        if (str.length() < 2) return str;
        if (str.charAt(0) == '"' && str.charAt(str.length() - 1) == '"')
            return str.substring(1, str.length() - 1);
        return str;
    }

    /** Throw the given exception as is, even when it is checked. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Java infers T as RuntimeException at the call, so a checked exception passes without a
        // throws clause. The cast is erased and never checked at run time.
        throw (T) thrown;
    }
}
