package com.alvilia.imogen;

import com.alvilia.util.XmlLineList;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * An object that documents a command option.
 */
public final class CommandOption implements Comparable {

    private String name;

    private Class type;

    private String help;

    private String category;

    private String group;

    private String argName;

    /**
     * Create a new command option.
     * @param name the name of the option
     * @param type the option type
     * @param help the helpful description
     * @param category the category of the option
     * @param advanced false for general option, true for advanced
     */
    public CommandOption(String name, Class type, String help, String category, boolean advanced) {
        // These two groups are placed first and last by groupsOf.
        this(name, type, help, category, advanced ? "Advanced" : "General");//$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Create a new command option.
     * @param name the name of the option
     * @param type the option type
     * @param help the helpful description
     * @param category the category of the option
     * @param group the group name
     */
    public CommandOption(String name, Class type, String help, String category, String group) {
        this.name = name;
        this.type = type;
        this.help = help;
        this.category = category;
        this.group = group;

        // argName is the placeholder shown by usageText, e.g. "--count=<n>".
        if (type == Integer.class) {
            argName = "n"; //$NON-NLS-1$
        } else if (type == String.class && name.contains("|")) { //$NON-NLS-1$
            this.name = name.substring(0, name.indexOf('|'));
            argName = name.substring(name.indexOf('|') + 1); //$NON-NLS-1$
        } else if (type == Map.class) {
            argName = "x=y"; //$NON-NLS-1$
        } else if (type == List.class) {
            argName = "x,y"; //$NON-NLS-1$
        } else {
            argName = "x"; //$NON-NLS-1$
        }
    }

    /**
     * Parse and use a command option from an argument list.
     * @param args the argument list
     * @param object the object to which the parameter values are assigned
     * @return true if the parameter was parsed
     */
    public final boolean parse(XmlLineList args, PropertyAccessor object) {
        // Strips "--" or one leading character: "--count=3" gives key "count=3" and "-v" gives
        // "v".
        String arg = args.first();
        String key;
        if (arg.startsWith("--")) { //$NON-NLS-1$
            key = arg.substring(2);
        } else {
            key = arg.substring(1);
        }
        // Default for bare flags, so "--verbose" on a Boolean option sets true.
        String value = "true"; //$NON-NLS-1$
        boolean doubleArgument = false;
        if (type != Map.class) {
            // Inline form: "count = 3" gives key "count" and value "3", both trimmed.
            if (key.contains("=")) { //$NON-NLS-1$
                value = key.substring(key.indexOf('=') + 1).trim();
                key = key.substring(0, key.indexOf('=')).trim();
            } else if (key.equals(name) && type != Boolean.class) {
                // A bare non-Boolean option gets an empty value. Only an option named "--help"
                // takes the following argument as its value, and then both arguments are consumed.
                if (!name.equals("--help")) { //$NON-NLS-1$
                    value = ""; //$NON-NLS-1$
                } else {
                    if (args.size() > 1) {
                        value = args.get(1);
                    } else {
                        System.err.println("Insufficient arguments for " + name); //$NON-NLS-1$
                        return false;
                    }
                    doubleArgument = true;
                }
            }
            if (key.equals(name)) {
                if (type == Boolean.class) {
                    Boolean boolValue = Boolean.parseBoolean(value);
                    object.setProperty(name, boolValue);
                } else if (type == Integer.class) {
                    // Throws NumberFormatException for a non-numeric or empty value, e.g. a bare
                    // "--count".
                    Integer intValue = Integer.parseInt(value);
                    object.setProperty(name, intValue);
                } else if (type == XmlLineList.class) {
                    // "a,b" gives two entries; the entries are not trimmed.
                    XmlLineList list = new XmlLineList(value.split(",")); //$NON-NLS-1$
                    object.setProperty(name, list);
                } else if (type.isEnum()) {
                    // An unknown value is set as null after a warning.
                    Object enumValue = parseEnumValue(type, value);
                    object.setProperty(name, enumValue);
                } else {
                    object.setProperty(name, value);
                }
                // Arguments are consumed only on a match; returning false leaves args untouched so
                // another option can try.
                args.remove(0);
                if (doubleArgument) {
                    args.remove(0);
                }
                return true;
            }
        } else {
            // Prefix match on the key: for name "D", "-Dfoo=bar" gives table "foo=bar", k "foo"
            // and val "bar". A remainder without '=' is not parsed, and false is returned.
            if (key.startsWith(name)) {
                String table = key.substring(name.length());
                if (table.indexOf('=') < 0) return false;
                String val = table.substring(table.indexOf('=') + 1).trim();
                String k = table.substring(0, table.indexOf('=')).trim();
                object.addProperty(name, k, val);
                args.remove(0);
                return true;
            }
        }
        return false;
    }

    public static Object parseEnumValue(Class type, String value) {
        // Matches toString() ignoring case; returns null and logs the valid values when nothing
        // matches.
        Enum[] enumValues = (Enum[]) type.getEnumConstants();
        for (int i = 0; i < enumValues.length; i++) {
            Enum enumValue = enumValues[i];
            if (enumValue.toString().equalsIgnoreCase(value)) {
                return enumValue;
            }
        }
        XmlLineList valid = new XmlLineList();
        Enum[] enums = (Enum[]) type.getEnumConstants();
        for (int i = 0; i < enums.length; i++) {
            valid.add(enums[i].toString());
        }
        Logger2.getInstance().warn("Unknown value '" + value + "' for " + type.getSimpleName() + //$NON-NLS-1$ //$NON-NLS-2$
                                   ", valid values: " + valid.join(", ")); //$NON-NLS-1$ //$NON-NLS-2$
        return null;
    }

    /**
     * Get the data type of the parameter represented by this option.
     * @return the data type
     */
    public final Class getType() {
        return type;
    }

    /**
     * Write the text to describe the option.
     * @return the description
     */
    public final String usageText() {
        // Boolean options show as "--verbose", others as "--count=<n>", and enums list their
        // values in lower case, e.g. "--mode={fast,slow}".
        String description = "--" + name; //$NON-NLS-1$
        if (type.isEnum()) {
            XmlLineList values = new XmlLineList();
            Object[] enums = type.getEnumConstants();
            for (int i = 0; i < enums.length; i++) {
                values.add(enums[i].toString().toLowerCase());
            }
            return "--" + name + "={" + values.join(",") + "}"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        } else if (type != Boolean.class) {
            description += "=<" + argName + ">"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        return description;
    }

    /**
     * Write the display name of the option.
     * @return the camel-case name with spaces injected
     */
    public final String displayName() {
        // "maxThreads" gives "Max Threads". An empty name throws StringIndexOutOfBoundsException.
        String string = name.substring(0, 1).toUpperCase();
        for (int i = 1; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (Character.isUpperCase(ch)) {
                string += " "; //$NON-NLS-1$
            }
            string += ch;
        }
        return string;
    }

    public final String getGroup() {
        return group;
    }

    public final String getName() {
        return name;
    }

    public final String getHelp() {
        return help;
    }

    public final String getCategory() {
        return category;
    }

    /**
     * Collect all the group names referenced from a list of command options.
     * @param commandOptions the list of options
     * @return the list of group names with General before Advanced and all others alphabetized
     *    between them
     */
    public static List groupsOf(CommandOption[] commandOptions) {
        // Natural String order, case-sensitive, with duplicates removed; a null group throws.
        // {Advanced, Build, General, Output} gives [General, Build, Output, Advanced].
        TreeSet groupNames = new TreeSet();
        for (int i = 0; i < commandOptions.length; i++) {
            CommandOption commandOption = commandOptions[i];
            groupNames.add(commandOption.group);
        }
        List sortedGroupNames = new LinkedList();
        sortedGroupNames.addAll(groupNames);
        boolean removed = sortedGroupNames.remove("General"); //$NON-NLS-1$
        if (removed) {
            sortedGroupNames.add(0, "General"); //$NON-NLS-1$
        }
        removed = sortedGroupNames.remove("Advanced"); //$NON-NLS-1$
        if (removed) {
            sortedGroupNames.add("Advanced"); //$NON-NLS-1$
        }
        return sortedGroupNames;
    }

    /**
     * Convert the object to a string.
     * @return the option name
     */
    public final String toString() {
        return name;
    }

    public final int compareTo(Object obj) {
        CommandOption other = (CommandOption) obj;
        // Case-sensitive order by name alone.
        return this.name.compareTo(other.name);
    }

}
