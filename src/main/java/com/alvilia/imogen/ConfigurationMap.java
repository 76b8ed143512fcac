package com.alvilia.imogen;

import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.util.XmlLineList;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Maps configuration names to the Configuration objects read from configuration child elements.
 */
public class ConfigurationMap extends HashMap implements Constructible, Serializable {
	/**
	 * Lists the names of non-virtual configurations in the map's iteration order, which a HashMap
	 * leaves unspecified.
	 */
	public final XmlLineList activeConfigurations() {
		XmlLineList r = new XmlLineList();
		for (Iterator i = values().iterator(); i.hasNext();) {
			Configuration nextConfiguration;

			if (!(nextConfiguration = (Configuration) i.next())
					.isVirtual()) {
				r.add(nextConfiguration.getName());
			}
		}
		return r;
	}

	public void construct(DocumentParser parser, Object parent, XmlElement node)
			throws LocatedException {
		// A null node leaves the map empty; a repeated name replaces the earlier configuration.
		if (node != null) {
			List children = node.getChildrenNamed("configuration");
			for (Iterator i = children.iterator(); i.hasNext();) {
				XmlElement child = (XmlElement) i.next();
				Configuration configuration = (Configuration) parser.createElement(
						Configuration.class, this, child);
	
				put(configuration.getName(), configuration);
			}
		}
	}
}
