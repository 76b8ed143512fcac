/*
 * Holds a namespace and a list of configuration Projects, filled either from a list of
 * ConfigHolders or by construct, which parses each <import> child of an XML element through the
 * workspace project. Two groups with the same namespace can be merged by appending one list to the
 * other, and browse reports the namespace and the imports list.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.error.BuildRuleException;
import com.alvilia.imogen.builder.BuildManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Xml to hold a set of imported configurations.
 * 
 */
public class ImportGroup implements Constructible, Browsable {

	private String namespace;
	private List imports;

	/**
	 * Leaves namespace and imports null until construct fills them, so getters, merge and browse
	 * depend on construct running first.
	 */
	public ImportGroup() {
	}

	/**
	 * Convenience constructor to build an import group for included files.
	 * 
	 */
	public ImportGroup(final List includes) {
		namespace = "included";
		// The list is presized to the holder count and the namespace is fixed to "included",
		// matching the default construct uses when the attribute is absent.
		imports = new ArrayList(includes.size());
		ConfigHolder holder;
		// The update clause runs after the body, so each holder is assigned before its getConfig()
		// result is added, one config per holder in list order.
		for (final Iterator iterator = includes.iterator(); iterator.hasNext(); imports.add(holder
				.getConfig()))
		{
			holder = (ConfigHolder) iterator.next();
		}
	}

	public void browse(final BuildManager manager, final Collection browser) {
		browser.add("Namespace: " + namespace);
		browser.add(new NodeCollection("Targets", imports));
	}

	public final List getImports() {
		return imports;
	}

	public final String getNamespace() {
		return namespace;
	}

	/**
	 * Appends 'importGroup' to the end of this ImportGroup. All imports must have
	 * the same namespace.
	 * 
	 */
	public final void merge(final ImportGroup importGroup) {
		// Namespaces are compared with equals, so two groups merge only when their namespaces
		// match exactly; the other group's Project references are appended into this list, not
		// copied.
		if (!namespace.equals(importGroup.namespace)) {
			throw new BuildException("Imports have differing namespaces");
		}
		else {
			imports.addAll(importGroup.imports);
			return;
		}
	}

	public void construct(final DocumentParser dp, final Object data, final XmlElement element)
			throws LocatedException
	{
		// data must be the Target that the imports are parsed for; any other type fails with a
		// ClassCastException.
		final Target context = (Target) data;
		final String rawNamespace = element.getAttribute("namespace", "included");
		namespace = dp.resolveValue(null, rawNamespace);

		// The group-level configuration defaults to the parser's current config name and in turn
		// becomes the default for each <import> that has no configuration attribute of its own.
		final String rawConfigName = element.getAttribute("configuration", dp.getConfigName());
		final String configName = dp.resolveValue(null, rawConfigName);

		final List configElements = element.getChildrenNamed("import");

		imports = new ArrayList(configElements.size());
		XmlElement configElement;
		for (Iterator i = configElements.iterator(); i.hasNext();) {
			configElement = (XmlElement) i.next();
			try {
				final String rawName = configElement.getAttribute("configuration", configName);
				final String name = dp.resolveValue(null, rawName);
				final String rawLocation = configElement.getText();
				final String location = dp.evaluate(rawLocation);
				final boolean isOptional = configElement.getBooleanAttribute("optional", false);

				// parseProject receives the evaluated location text, the resolved config name, the
				// Target context and the optional flag (default false).
				final Project config = dp.getProject().parseProject(location, name, context,
						isOptional);
				// A null result adds nothing, so imports can end up shorter than the number of
				// <import> elements.
				if (config != null) {
					imports.add(config);
				}

			}
			catch (final BuildRuleException e) {
				// The BuildRuleException is rewrapped with the failing <import> element so the
				// error carries that element's location.
				throw new LocatedException(e, configElement);
			}
		}

	}

}
