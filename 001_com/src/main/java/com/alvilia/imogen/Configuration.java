/*
 * Holds one named build configuration read from XML and replays its settings into a
 * DocumentParser. construct must run before write. It sets the name and a path made of the
 * project's path prefix followed by the name. It also looks up the optional parent by the "parent"
 * attribute in the given ConfigurationMap, reads the virtual flag (default false) and builds a
 * Settings object from the "settings" child. write applies the whole parent chain before this
 * configuration's own settings, and compareTo orders configurations by name.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.xml.ElementException;
import com.alvilia.imogen.xml.XmlElement;

import java.io.Serializable;
import java.util.Collection;

public class Configuration implements Identifiable, Constructible, Browsable, Serializable, Comparable
{
	private String name, path;
  private Settings settings;
	private Configuration parent;
	private boolean virtual;

	public String toString () { return name; }

	public final boolean isVirtual()
	{
		return virtual;
	}

	public final String getName()
	{
		return name;
	}

	public final String getPath()
	{
		return path;
	}

	// Identifiable
	public final String kind () { return "configuration"; }
	public void browse (BuildManager parsedProject, Collection browserTreeItems)
	{
		browserTreeItems.add (name);
		browserTreeItems.add (settings);
		browserTreeItems.add ("Parent: " + parent);
		browserTreeItems.add ("Virtual: " + virtual);
	}
	// /Identifiable

	public final void write (DocumentParser state) throws ElementException
  {
		// Parents are written first and recursively, so the settings this configuration applies
		// come after those of every ancestor.
		if (parent != null)
		{
			parent.write (state);
			state.removeVariable ("parent");
			state.putValue ("configuration", "parent");
		}

    settings.applyVariables (state);

		if (parent != null)
		{
			state.removeVariable ("parent");
		}
  }

	public final void setName(String name) { this.name = name; }
	public final void setVirtual (boolean virtual) { this.virtual = virtual; }

  public void construct (
  	DocumentParser state, Object configuration, XmlElement element)
		throws ElementException
  {
		ConfigurationMap configurationMap = (ConfigurationMap) configuration;
  	this.name = element.getRequiredAttribute ("name");
		this.path = state.getProject ().getPathPrefix() + this.name;

		// Load extends
		this.parent = (Configuration) configurationMap.get (element.getAttribute ("parent", (String) null));

		this.virtual = element.getBooleanAttribute ("virtual", false);

		this.settings = (Settings) state.createElement (Settings.class, this,
			element.findChild ("settings", (XmlElement) null));
  }

	public int compareTo (Object o)
	{
		// A non-Configuration argument fails here with a ClassCastException.
		Configuration other = (Configuration) o;
		return name.compareTo (other.name);
	}
}
