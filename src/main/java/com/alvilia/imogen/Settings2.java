/*
 * Keeps string settings in a key-sorted map that is filled when the object is built, either from
 * user.settings in the platform config directory or by fetching a URI. A fetched text is cached
 * locally and that cache is read if the fetch fails. putValue and resetValue fire property-change
 * events, and save writes one key=value line per entry. applyTo pushes keys with a given prefix
 * into matching setters by reflection. diff records the PropertyAccessor properties whose values
 * differ from an original, and removes keys for properties that are unchanged.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.utils.HttpFetcher;
import com.alvilia.imogen.utils.Platform;
import com.alvilia.util.FileUtil;
import com.alvilia.util.XmlLineList;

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
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Persistent user settings. Backed by a file which maps strings to strings in
 * groups which share a common prefix.
 * 
 * 
 */
public class Settings2 implements Serializable {

	private static final Logger log;
	private final PropertyChangeSupport changeSupport;
	/**
	 * A TreeMap, so getKeys, toString and the saved file all list keys in sorted order.
	 */
	private final TreeMap values;
	private static Pattern linePattern;

	private static final File settingsFile;

	/**
	 * Loads settings from the user settings file.
	 * 
	 */
	public Settings2() {
		changeSupport = new PropertyChangeSupport(this);
		values = new TreeMap();
		// Uses the static settingsFile, which the static block sets when the class is initialised.
		load(settingsFile);
	}

	private void load(final File f) {
		LineNumberReader reader = null;
		try {
			reader = new LineNumberReader(new FileReader(f));
			log.debug((Object) ("Reading settings from: " + f));
			String line;
			while ((line = reader.readLine()) != null) {
				final int i = line.indexOf('=');
				// The line is split at its first '=' and keys with nothing before it are ignored;
				// key and value are trimmed, so " a = b " stores a -> b.
				if (i > 0) {
					putValue(line.substring(0, i).trim(), line.substring(i + 1).trim());
				}
			}
			reader.close();
		}
		catch (final IOException e) {
		}
		finally {
			if (reader != null) {
				try {
					reader.close();
				}
				catch (final IOException e) {
				}
			}
		}
	}

	/**
	 * Loads settings from the specified URI.
	 * 
	 */
	public Settings2(final String uri) {
		changeSupport = new PropertyChangeSupport(this);
		values = new TreeMap();
		log.info("Fetching settings from " + uri);

		// Use any existing default settings
		final File file = new File(Platform.getPlatformInfo().getConfigDir(), FileUtil.encodeName(uri)
				+ ".settings");

		try {
			final String text = HttpFetcher.fetchText(uri);
			parseText(text);
			// A successful fetch is written to the cache so later failures have something to fall
			// back on.
			saveTo(file);
		}
		catch (final IOException e) {
			log.warn(e);
			load(file);
		}
		catch (final Throwable t) {
			// Any other failure also falls back to the cache but is not logged.
			load(file);
		}
	}

	private void parseText(final String text) {
		final XmlLineList list = new XmlLineList(text.split("\n"));
		String line;
		for (Iterator x = list.iterator(); x.hasNext();) {
			line = (String) x.next();
			if (!line.contains("=")) {
				continue;
			}

			if (line.contains("<")) {
				int lastX = -1, start = 0;
				int ix;
				// lastX is assigned inside the condition, so a '<' with no closing '>' sets it to
				// -1, ends the loop and skips the trailing-text step.
				while ((ix = line.indexOf('<', lastX + 1)) >= 0
						&& (lastX = line.indexOf(">", ix + 1)) >= 0)
				{
					// Text outside tags is parsed: for "<x>k=v</x>" the pieces are "", "k=v" and
					// the trailing "", and only "k=v" matches linePattern.
					parseLine(line.substring(start, ix)); start = lastX + 1;
				}
				if (lastX != -1) {
					parseLine(line.substring(lastX + 1));
				}
			}
			else {
				parseLine(line);
			}
		}
	}

	private void parseLine(final String line) {
		final Matcher matcher = linePattern.matcher(line);
		if (matcher.find()) {
			// The value is passed through XmlLineList.unquote before it is stored.
			putValue(matcher.group(1), XmlLineList.unquote(matcher.group(2)));
		}
	}

	/**
	 * Returns a setting matching 'key'. Any setting will be found. If no setting
	 * is found, returns null.
	 * 
	 * If you want to check that a particular setting has been set, you can use
	 * getValue(key) != null; there is no need for a containsKey function.
	 * 
	 */
	public final String getValue(final Object key) {
		return (String) values.get(key);
	}

	/**
	 * Associates a key/value pair.
	 * 
	 */
	public final String putValue(final String key, final String value) {
		if (log.isDebugEnabled()) {
			log.debug((Object) ("PUT [key=" + key + ",value=" + value + "]"));
		}
		// The old value is always reported as null, whatever the key previously held; put returns
		// the replaced value.
		changeSupport.firePropertyChange(key, null, value);
		return (String) values.put(key, value);
	}

	/**
	 * Saves the settings to its backing file
	 * 
	 */
	public final void save() {
		saveTo(settingsFile);
	}

	private void saveTo(final File f) {
		try {
			final PrintWriter writer = new PrintWriter(new FileWriter(f));
			for (final Iterator iterator = values.entrySet().iterator(); iterator.hasNext();) {
				// write with no surrounding whitespace
				final Map.Entry e = (Map.Entry) iterator.next();
				writer.println((String) e.getKey() + "=" + (String) e.getValue());
			}

			writer.close();
		}
		catch (final IOException e1) {
			// A failed save is only logged at debug level, and the in-memory values are kept.
			log.debug("Failed saving to " + f, e1);
		}
	}

	public final String resetValue(final String key, final String newValue) {
		final String oldValue = (String) values.get(key);
		if (log.isDebugEnabled()) {
			log.debug((Object) ("Resetting: " + key + " [old=" + oldValue + ",default=" + newValue + "]"));
		}
		// newValue only appears in the event; the key itself is removed, so getValue returns null
		// afterwards, and the removed value is returned.
		changeSupport.firePropertyChange(key, oldValue, newValue);
		return (String) values.remove(key);
	}

	public final void applyTo(final Object dest, final String prefix) {
		final Method methods[] = dest.getClass().getMethods();
		Map.Entry entry;
		for (final Iterator iterator = values.entrySet().iterator(); iterator.hasNext();) {
			entry = (Map.Entry) iterator.next();
			// With prefix "net", key "net.port"="8080" gives methodName "port", which matches
			// setPort case-insensitively and, for an int parameter, is passed as 8080.
			if (!((String) entry.getKey()).startsWith(prefix + ".")) {
				continue;
			}
			String methodName = ((String) entry.getKey()).substring(prefix.length() + 1);

			Method candidates[] = methods;
			int i = candidates.length;

			for (int j = 0; j < i; j++) {
				final Method method = candidates[j];

				if (!method.getName().equalsIgnoreCase("set" + methodName)) {
					continue;
				}

				final Class types[] = method.getParameterTypes();
				Object obj = null;
				// Only the first parameter type is inspected to choose how the string is parsed.
				if (types[0] == Integer.class || types[0] == Integer.TYPE) {
					obj = Integer.parseInt((String) entry.getValue());
				}
				else if (types[0] == Long.class || types[0] == Long.TYPE) {
					obj = Long.parseLong((String) entry.getValue());
				}
				else if (types[0] == Boolean.class || types[0] == Boolean.TYPE) {
					obj = Boolean.valueOf(((String) entry.getValue()).equalsIgnoreCase("true"));
				}
				else if (types[0] == java.lang.String.class) {
					obj = entry.getValue();
				}
				else if (types[0].isEnum()) {
					// Enum parsing is delegated to CommandOption.parseEnumValue with the parameter
					// type.
					obj = CommandOption.parseEnumValue(types[0], (String) entry.getValue());
				}
				else if (types[0] == InetAddress.class) {
					try {
						obj = InetAddress.getByName((String) entry.getValue());
					}
					catch (final UnknownHostException e1) {
						throw new BuildException(e1);
					}
				}
				else if (types[0] == com.alvilia.util.XmlLineList.class) {
					// A comma-separated value becomes a list with blank entries dropped and each
					// entry trimmed.
					final XmlLineList l = new XmlLineList(((String) entry.getValue()).split(","));
					l.removeBlankLines();
					l.trimAll();
					obj = l;
				}
				else {
					// An unsupported parameter type aborts applyTo with a BuildException, while
					// failed invocations below are only printed.
					throw new BuildException("Unknown option type '" + types[0] + "' for "
							+ methodName + " (don't know how to parse '" + (String) entry.getValue()
							+ "')");
				}
				try {
					method.invoke(dest, new Object[] {
						obj
					});
				}
				catch (final IllegalArgumentException e) {
					e.printStackTrace();
				}
				catch (final IllegalAccessException e) {
					e.printStackTrace();
				}
				catch (final InvocationTargetException e) {
					e.printStackTrace();
				}
				// Clearing methodName marks the key as handled so the warning below is not
				// printed.
				methodName = null;
			}

			if (methodName != null) {
				System.err.println("No setter method found for " + methodName);
			}
		}

	}

	public final String removeValue(final Object key) {
		return (String) values.remove(key);
	}

	public final Iterator getKeys() {
		return values.keySet().iterator();
	}

	public final void diff(final PropertyAccessor comparer, final PropertyAccessor original,
			final String keyBase)
	{
		try {
			final List propertyNames = PropertyAccessor.getPropertyNames(comparer.getClass());
			String propertyName;
			for (final Iterator iterator = propertyNames.iterator(); iterator.hasNext();) {
				propertyName = (String) iterator.next();
				final Object newValue = comparer.getProperty(propertyName);
				final Object oldValue = original.getProperty(propertyName);
				// With keyBase "build" and property "verbose", the key is "build.verbose".
				final String key = keyBase + "." + propertyName;
				// An unchanged property (same reference or equal values) has its stored key
				// removed, leaving only differences in the file.
				if (newValue == oldValue || newValue != null && newValue.equals(oldValue)) {
					if (values.containsKey(key)) {
						System.out.println("Removing " + key + "=" + (String) values.get(key));
						values.remove(key);
					}

					continue;
				}
				// A null new value that differs from a non-null original throws here, and the
				// catch below prints it and stops the scan.
				if (newValue == null) {
					throw new NullPointerException();
				}
				// An existing entry with the same string form is left as is, so nothing is
				// printed.
				if (values.containsKey(key)
						&& ((String) values.get(key)).equals(newValue.toString()))
				{
					continue;
				}
				System.out.println("Adding " + key + "=" + newValue);
				values.put(key, newValue.toString());
			}

		}
		catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public final void removePrefix(final String prefix) {
		// The dot is appended so prefix "a" removes "a.x" but keeps "ab.x".
		final String realPrefix = prefix + '.';
		String key;
		for (final Iterator keys = values.keySet().iterator(); keys.hasNext();) {
			key = (String) keys.next();
			if (key.startsWith(realPrefix)) {
				// Removal goes through the key-set iterator, which deletes the entry from the map
				// during iteration.
				keys.remove();
			}
		}
	}

	public boolean equals(final Object obj) {
		if (!(obj instanceof Settings2)) {
			return false;
		}
		final Settings2 p = (Settings2) obj;
		// Equality depends only on the stored key/value pairs.
		return values.equals(p.values);
	}

	public String toString() {
		return values.toString();
	}

	static {
		settingsFile = new File(Platform.getPlatformInfo().getConfigDir(), "user.settings");
		log = Logger.getLogger(Settings2.class);
		// Matches one key=value pair in which neither side contains whitespace, e.g. "  a.b = c "
		// gives key "a.b" and value "c".
		linePattern = Pattern.compile("^\\s*(\\S+)\\s*=\\s*(\\S*)\\s*$");
	}
}
