package com.alvilia.imogen;

import com.alvilia.collect.PathUtils;
import com.alvilia.util.XmlLineList;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.io.StreamUtils;
import com.alvilia.imogen.utils.HttpFetcher;
import com.alvilia.imogen.utils.Platform;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Manages the user's options.
 * <p>
 * The persistent options are stored as key=value lines in a settings file.
 */
public class UserOptions implements Serializable {

   /**
    * The personal settings file, used by the no-arg constructor, by save() and by toString() on
    * every instance.
    */
   private static final File settingsFile = new File(
         Platform.getPlatformInfo().getConfigDir(),"user.settings");

   private static final Logger log = Logger.getLogger(UserOptions.class);
   private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
   private final TreeMap values = new TreeMap();

   /**
    * The key and the value must each be a single run of non-blank characters. "port = 80" matches,
    * while "name = a b" does not.
    */
   private static Pattern settingPattern = Pattern.compile("^\\s*(\\S+)\\s*=\\s*(\\S+)\\s*$");

   /**
    * Creates a UserOptions from the user's personal settings file.
    */
   public UserOptions() {
      // If the file is missing or unreadable, the options are left empty.
      load(settingsFile);
   }

   /**
    * Loads entries on top of the current ones. Lines are not trimmed here, unlike parseText.
    */
   private void load(File location) {
      /* Open the options file */
      LineNumberReader input = null;
      try {
         input = new LineNumberReader(new FileReader(location));
         log.debug("Reading settings from: " + location);
         String line;
         String bits[];
         while ( (line=input.readLine()) != null ) {
            // Lines are split at the first '=' only. "a=b=c" stores "b=c" and "a=" stores an empty
            // value; lines without '=' are skipped.
            if ((bits = line.split("=", 2)).length == 2) {
               put(bits[0], bits[1]);
            }
         }
         input.close();
      } catch (IOException io) {
         /* NO OP: a missing or unreadable file just leaves the options
          * read so far.
          */
      } finally {
         StreamUtils.closeQuietly(input);
      }
   }

   /**
    * Creates a UserOptions loaded from the specified URL *or* from the
    * previously-stored local file if the load fails.
    */
   public UserOptions(String url) {
      log.debug("Fetching settings from " + url);
      // Each URL gets its own cached copy, named from the encoded URL.
      File location = new File(Platform.getPlatformInfo().getConfigDir(),
            PathUtils.encodePath(url) + ".settings");
      try {
         // The copy is saved only after the whole text has parsed. Entries put before a failure
         // stay, and the cached copy's entries are put over them.
         parseText(HttpFetcher.fetch(url));
         saveTo(location);
      } catch (IOException io) {
         log.warn(io);
         load(location);
      } catch (Throwable e) {
         // Any other failure also falls back to the cached copy, but it is not logged.
         load(location);
      }

   }

   /**
    * Parses the supplied text as if it could contain settings.
    */
   private void parseText(String text) {
      // A trailing "\r" on a line is whitespace, so settingPattern still accepts the line.
      XmlLineList list = new XmlLineList(text.split("\n"));
      /* Parse the lines in the text, looking for key=value pairs. */
      for (Iterator ii=list.iterator(); ii.hasNext(); ) {
         String line = (String) ii.next();
         /* Only pay attention to blocks that look like key=value. */
         if (!line.contains("=")) continue;

         /* Lines with tags are parsed around the tags */
         int group = line.indexOf('<');
         // The text around tags is parsed piece by piece. For "a=1<br>b=2", "a=1" is parsed inside
         // the loop and "b=2" after it.
         if (group != -1) {
            /* Try and sort out the interesting sections */
            int start = -1;
            int close = -1;
            int from = 0;
            // The first search starts from -1, which indexOf treats as 0.
            while ( (start=line.indexOf('<', close)) >= 0 &&
                    (close=line.indexOf('>', start+1)) >= 0 ) {
               parseLine(line.substring(from, start));
               from = close + 1;
            }
            if (close != -1) parseLine(line.substring(close+1));
         } else {
            parseLine(line);
         }
      }
   }

   private void parseLine(String sub) {
      Matcher matcher = settingPattern.matcher(sub);
      // The pattern is anchored at both ends, so each piece must hold exactly one pair.
      if (matcher.find()) {
         String key = matcher.group(1);
         String value = matcher.group(2);
         put(key, value);
      }
   }

   /**
    * Reads a mapping from a String to a String.
    */
   public final String get(Object key) {
      // Returns null when the key is absent.
      return (String) values.get(key);
   }

   /**
    * Stores a mapping between two Strings.
    *
    * @return the previous entry; <code>null</code> if none was there or
    * the value is literally <code>null</code>.
    */
   public final String put(String key, String value) {
      if (log.isDebugEnabled()) log.debug("PUT [key=" + key + ",value=" + value + "]");
      // The old value is always passed as null, so listeners are notified on every put, even when
      // the value is unchanged.
      changeSupport.firePropertyChange(key, null, value);
      return (String) values.put(key,value);
   }

   /**
    * Adds a listener to changes done to these properties.
    */
   public final void addListener(PropertyChangeListener listener) {
      changeSupport.addPropertyChangeListener(listener);
   }

   /**
    * Saves the current set of options.
    */
   public final void save() {
      saveTo(settingsFile);
   }

   private void saveTo(File location) {
      try {
         // The file is overwritten with every entry in sorted key order.
         PrintWriter writer = new PrintWriter(new FileWriter(location));
         for (Map.Entry entry : (Set<Map.Entry>) values.entrySet()) {
            writer.println(entry.getKey() + "=" + entry.getValue());
         }
         writer.close();
      } catch (IOException e) {
         // A failed save is only logged; the caller is not told.
         log.debug("Failed saving to " + location, e);
      }
   }

   /**
    * Resets an option to the specified value.
    *
    * @return Returns the current value of the option, before the reset.
    */
   public final String reset(String option, String defaultValue) {
      // Listeners are told the option moved to defaultValue, but the default is not stored.
      // Afterwards get(option) returns null.
      if (log.isDebugEnabled()) log.debug("Resetting: " + option + " [old=" + values.get(option) + ",default=" + defaultValue + "]");
      changeSupport.firePropertyChange(
            option, (String) values.get(option), defaultValue);
      return (String) values.remove(option);
   }

   /**
    * Applies these options to the specified target object by calling the setter
    * methods for each valid option.
    * @param target target object.
    * @param prefix section prefix that the options must start with. The prefix and the
    * immediate '.' are stripped off to derive the property name.
    */
   public final void applyTo(Object target, String prefix) {
      // Setter names are matched case-insensitively. With prefix "net", the key "net.port" reaches
      // setPort.
      Method methods[] = target.getClass().getMethods();
      for (Map.Entry entry : (Set<Map.Entry>) values.entrySet()) {
         if (!((String) entry.getKey()).startsWith(prefix + ".")) continue;
         String key = ((String) entry.getKey()).substring(prefix.length() + 1);
         for (Method method : methods) {
            if (!method.getName().equalsIgnoreCase("set" + key)) continue;
            Class paramType[] = method.getParameterTypes();
            Object value = null;

            /* Go through and 'promote' the format. */
            if (paramType[0]==Integer.class || paramType[0]==Integer.TYPE) {
               // A NumberFormatException here propagates to the caller.
               value = Integer.parseInt((String) entry.getValue());
            } else if (paramType[0]==Long.class || paramType[0]==Long.TYPE) {
               value = Long.parseLong((String) entry.getValue());
            } else if (paramType[0]==Boolean.class || paramType[0]==Boolean.TYPE) {
               // Any text other than "true", in any case, gives false.
               value = ((String) entry.getValue()).equalsIgnoreCase("true");
            } else if (paramType[0]==String.class) {
               value = (String) entry.getValue();
            } else if (paramType[0]==InetAddress.class) {
               try {
                  value = InetAddress.getByName((String) entry.getValue());
               } catch (UnknownHostException e) {
                  throw new BuildException(e);
               }
            } else if (paramType[0]==XmlLineList.class) {
               // " a, ,b " becomes [a, b].
               XmlLineList list = new XmlLineList(((String) entry.getValue()).split(","));
               list.trimAll();
               list.removeBlankLines();
               value = list;
            } else {
               // An unsupported parameter type aborts the whole apply.
               throw new BuildException("Unknown option type '" + paramType[0] + "' for " + key +
              " (don't know how to parse '" + (String) entry.getValue() + "')");
            }

            // Failures inside the setter are printed and the loop goes on.
            try {
               method.invoke(target, value);
            } catch (IllegalArgumentException iae) {
               iae.printStackTrace();
            } catch (IllegalAccessException iae) {
               iae.printStackTrace();
            } catch (InvocationTargetException ite) {
               ite.printStackTrace();
            }
            // Null marks that a setter was found. Every overload whose name matches gets called.
            key = null;
         }
         if (key != null) System.err.println("No setter method found for " + key);
      }
   }

   /**
    * Removes the mapped key, if any, form the properties.
    */
   public final String remove(Object key) {
      return (String) values.remove(key);
   }

   public final Iterator keys() {
      // The key set is live, so removing through this iterator removes the option.
      return values.keySet().iterator();
   }

   /**
    * Generates differences between the two sets of properties and updates
    * these properties correspondingly: stores every property of <code>has</code>
    * that differs from <code>wants</code>, and removes the entries of those
    * that are equal.
    */
   public final void diffInto(BeanProperties has, BeanProperties wants, String prefix) {
      try {
         // Properties are listed from has's class, so the two beans are expected to share it.
         List names = BeanProperties.propertyNames(has.getClass());
         for (Iterator ii=names.iterator(); ii.hasNext(); ) {
            String name = (String) ii.next();
            Object orig = has.getProperty(name);
            Object change = wants.getProperty(name);
            String key = prefix + "." + name;
            // Equal values need no entry, so any stored one is dropped. No change events are fired
            // in this method.
            if (orig == change || (orig != null && orig.equals(change))) {
               if (values.containsKey(key)) {
                  System.out.println("Removing " + key + "=" + (String) values.get(key));
                  values.remove(key);
               }
               continue;
            }
            // A differing null value ends the whole diff; the catch below only prints it.
            if (orig ==  null) throw new NullPointerException(); 
            // The stored text already matches, so there is nothing to add.
            if (values.containsKey(key) && ((String) values.get(key)).equals(orig.toString())) continue;
            System.out.println("Adding " + key + "=" + orig);
            values.put(key, orig.toString());
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Removes any property option that has the prefix supplied.
    */
   public final void removePrefix(String prefix) {
      // The dot keeps prefix "net" from removing "network.x".
      String dotted = prefix + '.';
      String key;
      for (Iterator ii=values.keySet().iterator(); ii.hasNext(); ) {
         // Removing through the iterator avoids ConcurrentModificationException.
         if ((key = (String) ii.next()).startsWith(dotted)) ii.remove();
      }
   }

   /**
    * Checks these UserOptions for equality.
    */
   public boolean equals(Object obj) {
      if (!(obj instanceof UserOptions)) return false;
      UserOptions other = (UserOptions) obj;
      // Only the stored entries are compared. Listeners and the source file are ignored.
      return values.equals(other.values);
   }

   public String toString() {
      // Names the personal settings file even for URL-loaded instances.
      return "UserOptions (" + settingsFile + ")";
   }
}
