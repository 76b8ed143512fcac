package com.alvilia.imogen;

import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.imogen.xml.DocumentParser;

import java.io.Serializable;
import java.util.Collection;

/**
 * A named configuration with an optional parent, ordered by name.
 */
public class Configuration implements Constructible, Described2, Identifiable, Browsable, Serializable, Comparable {
	private String name, fullName;
	private Configuration parent;
	private Settings settings;
	private boolean virtual;
	
	@Override
	public String toString() {
		return name;
	}
	
	//
	//	P R O P E R T I E S
	//  *******************
	//
	public final String getFullName() {
		return fullName;
	}
	
	public final String getName() {
		return name;
	}
	
	public final boolean isVirtual() {
		return virtual;
	}

	// 
	//	B U I L D   P R O C E S S   C O N T R A C T
	//	*******************************************
	//
	public void browse(BuildManager session, Collection c) {
		c.add(name);
		c.add(settings);
		c.add("Parent: "+parent);
		c.add("Virtual: "+virtual);
	}
	
	//
	//	D E S C R I B E D 2   I N T E R F A C E
	//	***************************************
	//
	public final String describe2() {
		return "configuration";
	}

	public final String getKind() {
		return describe2();
	}
	
	// 
	//	B U I L D
	//  *********
	//
	public final void build(DocumentParser processor) throws LocatedException {
		// The parent is built first, so this configuration's settings are applied after it and can
		// extend its values. "parent" is cleared again afterwards.
		if (parent != null) {
			parent.build(processor);
			processor.removeVariable("parent");
			processor.getVariables().putString("configuration", "parent");
		}
		settings.applyVariables(processor);
		if (parent != null)
			processor.removeVariable("parent");
	}
	
	//
	//	N A M E
	//  *******
	//
	public final void setName(String name) {
		this.name = name;
	}
	
	// 
	//  V I R T U A L
	//  *************
	//
	public final void setVirtual(boolean virtual) {
		this.virtual = virtual;
	}
	
	//	Comparable interface
	public int compareTo(Object o) {
		Configuration other = (Configuration)o;
		// name is a required attribute, so it is set once construct has run.
		return name.compareTo(other.name);
	}
	
	
	// 
	//	C O N S T R U C T A B L E
	//   ***********************
	//
	public void construct(DocumentParser processor, Object context, XmlElement e) throws LocatedException {
		ConfigurationMap configurations = (ConfigurationMap)context;
		name = e.getRequiredAttribute("name");
		fullName = processor.getProject().getMetadataDir()+name;
		// The parent is looked up among the configurations in the map at construction time.
		parent = (Configuration)configurations.get(e.getAttribute("parent", null));
		virtual = e.getBooleanAttribute("virtual", false);
		settings = (Settings)processor.createElement(Settings.class, this, e.findChild("settings", (XmlElement)null));
	}
}
