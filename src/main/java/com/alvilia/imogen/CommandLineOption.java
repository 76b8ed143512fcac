/*
 * Binds an option name to a property and a value type, and derives a usage hint from that type.
 * apply looks at the first entry of the argument list, writes a matching value into a
 * BeanProperties through setProperty or addProperty, and removes the entries it used; when the
 * option does not match, it returns false and leaves the list unchanged. groupNames orders the
 * categories of a set of options.
 */
package com.alvilia.imogen;

import com.alvilia.util.XmlLineList;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A command-line option bound to a named property.
 */
public final class CommandLineOption implements Comparable {
   private String name;
   private Class type;
   private String label;
   private String group;
   private String category;
   private String valueHint;

   /**
    * The flag only picks the category "Advanced" or "General", which groupNames later puts last
    * and first.
    */
   public CommandLineOption(String property, Class type, String label, String group, boolean advanced) {
      this(property, type, label, group, advanced ? "Advanced" : "General");
   }

   public CommandLineOption(String property, Class type, String label, String group, String category) {
      this.name = property;
      this.type = type;
      this.label = label;
      this.group = group;
      this.category = category;
      if (type == Integer.class) {
         this.valueHint = "n";
      } else if (type==String.class && property.contains("|")) {
         this.name = property.substring(0, property.indexOf('|'));
         this.valueHint = property.substring(property.indexOf('|')+1);
      } else if (type==Map.class) {
         this.valueHint = "x=y";
      } else if (type==List.class) {
         this.valueHint = "x,y";
      } else {
         this.valueHint="x";
      }
   }

    /**
    * @return true if a property option was applied; false otherwise.
    */
   public final boolean apply(XmlLineList args, BeanProperties object) {
      /* Decide how to handle this option */
      String arg = args.first();
      // Drops "--" or exactly one leading character, so "-v" and "--v" both give "v".
      String param = (arg.startsWith("--")) ?
         arg.substring(2) : arg.substring(1);
      String value = "true";
      boolean moreArgs = false;
      // Map options join the key to the name: with name "def", "--defFoo=bar" calls
      // addProperty("def", "Foo", "bar"). Only a prefix is checked, and a missing '=' returns
      // false.
      if (type == Map.class) {
         if (!param.startsWith(name)) return false;
         String fullValue = param.substring(name.length());
         if (fullValue.indexOf('=') < 0) return false;
         value = fullValue.substring(fullValue.indexOf('=')+1).trim();
         param = fullValue.substring(0, fullValue.indexOf('=')).trim();
         object.addProperty(name, param, value);
         args.remove(0);
         return true;
      } else {
         // An inline "name=value" takes priority. Without it, a non-Boolean option takes its value
         // from the next argument, and a Boolean flag keeps "true".
         if (param.contains("=")) {
            value = param.substring(param.indexOf('=')+1).trim();
            param = param.substring(0, param.indexOf('=')).trim();
         } else if (param.equals(name) && type != Boolean.class) {
            if (args.size() > 1) {
               moreArgs = true;
               value = args.get(1);
            } else {
               System.err.println("Insufficient arguments for " + name);
               return false;
            }
         }

          /* Apply the property if possible */
         if (param.equals(name)) {
            // Any Boolean text other than a case-insensitive "true" gives false. Integer text that
            // is not a number throws NumberFormatException. XmlLineList values are split at
            // commas.
            if (type == Boolean.class) {
               object.setProperty(name, Boolean.valueOf(Boolean.parseBoolean(value)));
            } else if (type == Integer.class) {
               object.setProperty(name, Integer.valueOf(Integer.parseInt(value)));
            } else if (type == XmlLineList.class) {
               object.setProperty(name, new XmlLineList(value.split(",")));
            } else {
               object.setProperty(name, value);
            }
            // Consumes one entry, or two when the value came from the following argument.
            args.remove(0);
            if (moreArgs) {
               args.remove(0);
            }
            return true;
         } else {
            return false;
         }
      }
   }

   public final Class getType() {
      return type;
   }

   /**
    * @return the usage of this object.
    */
   public final String getUsage() {
      // A Boolean gives "--verbose". Other types give a form such as "--count=<n>" or
      // "--def=<x=y>".
      String usage = "--"+name;
      if (type != Boolean.class) {
         usage = "--" + name + "=<" + valueHint + ">";
      } 
      return usage;
   }

   public final String getTitle() {
      // Upper-cases the first letter and puts a space before each later capital, so "maxThreads"
      // becomes "Max Threads". The name must not be empty.
      String ans = name.substring(0,1).toUpperCase();
      char look;
      for (int ii=1; ii<name.length(); ii++) {
         ans += (Character.isUpperCase(look=name.charAt(ii))) ? " " : "";
         ans += look;
      }
      return ans;
   }

   public final String getCategory() {
      return category;
   }

   public final String getName() {
      return name;
   }

   public final String getLabel() {
      return label;
   }

   public final String getGroup() {
      return group;
   }

   /**
    * Returns a list of all categories present in these options. The name
    * 'General' is pulled to the front of the collection, while 'Advanced' is
    * pushed to the back.
    */
   public static List groupNames(CommandLineOption list[]) {
      // The TreeSet drops duplicates and sorts the categories; for example {"Build", "Advanced",
      // "General"} comes out as General, Build, Advanced.
      Set categories = new TreeSet();
      for (CommandLineOption opt : list) {
         categories.add(opt.category);
      }
      List ans = new LinkedList();
      ans.addAll(categories);
      if (ans.remove("General")) ans.add(0,"General");
      if (ans.remove("Advanced")) ans.add("Advanced");
      return ans;
   }

   public final String toString() {
      return name;
   }

   /**
    * Plain case-sensitive String order of the names.
    */
   public final int compareTo(Object maybe) {
      CommandLineOption opt = (CommandLineOption) maybe;
      return name.compareTo(opt.name);
   }
}
