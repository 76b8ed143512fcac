/*
 * Applies the "name = value" lines of an XML element's text, either to the processor's variables
 * (applyVariables) or to a Variables map (applyVariablesTo). construct must run first: it stores
 * the text, its source position and a namespace taken from the owner's getKind(). Each non-blank
 * line assigns, appends with "+=" or removes with "-="; values are resolved before storing. Null
 * text makes both apply methods do nothing, and errors report the line as the element's starting
 * line plus the line offset.
 */
package com.alvilia.imogen;

import com.alvilia.util.XmlLineList;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.functions.LiteralValue;
import com.alvilia.imogen.eval.Variables;
import com.alvilia.imogen.eval.Value;

import java.io.Serializable;
import java.util.Collection;

public class Settings implements Constructible, Browsable, Serializable {
	private String namespace;
	private String sourcePath;
	private int lineNumber;
	private String sourceName;
	private String text;
	
	// 
	//	R U N N I N G
	//  *************
	//
	
	public final void applyVariables(DocumentParser processor) throws LocatedException {
		if (text == null)
			return;
		String[] lines = text.split("\n");
		for (int line = 0; line < lines.length; line++)
		try {
			String bits = lines[line].trim();
			if (bits.length() > 0) {
				int ee = bits.indexOf('=');
				int pp = bits.indexOf("+=");
				// indexOf('=') finds the '=' inside "+=" unless an earlier '=' exists, so "a =
				// b+=c" is a plain assignment of "b+=c" to a, not an append.
				if (pp != -1 && pp < ee) {
					String name = bits.substring(0, pp).trim();
					String value = processor.getVariable(namespace, name);
					if (value == null)
						throw new LocatedException("Syntax error: '"+name+"' not found for '+=' declaration", sourcePath, lineNumber+line);
					// The text after "+=" keeps its leading space and no separator is added, so x
					// with "flags += -O2" becomes "x -O2"; the whole result is trimmed after
					// resolving.
					value += bits.substring(pp+2);
					value = processor.resolveValue(namespace, value);
					processor.setVariable(namespace, name, value.trim());
					continue;
				}
				pp = bits.indexOf("-=");
				if (pp != -1 && pp < ee) {
					String name = bits.substring(0, pp).trim();
					String value = processor.getVariable(namespace, name);
					if (value == null)
						throw new LocatedException("Syntax error: '"+name+"' not found for '-=' declaration", sourcePath, lineNumber+line);
					String remove = processor.resolveValue(namespace, bits.substring(pp+2).trim());
					// Only the first occurrence is removed; if the resolved text is absent the
					// variable is left unchanged.
					int xx = value.indexOf(remove);
					if (xx >= 0) {
						value = value.substring(0, xx) + value.substring(xx+remove.length());
						processor.setVariable(namespace, name, value);
					}
					continue;
				}
				if (ee == -1)
					throw new LocatedException("Syntax error: no '=', '+=' or '-='", sourcePath, lineNumber+line);
				String name = bits.substring(0, ee).trim();
				String value = bits.substring(ee+1).trim();
				value = processor.resolveValue(namespace, value);
				processor.setVariable(namespace, name, value);
				continue;
			}
		}
		catch (LocatedException e) {
			// Errors are rewrapped with the element's path and the line number of the failing
			// line.
			throw new LocatedException(e, sourceName, lineNumber+line);
		}
	}
	
	public final void applyVariablesTo(DocumentParser processor, Variables map) throws LocatedException {
		if (text == null)
			return;
		String[] lines = text.split("\n");
		for (int line = 0; line < lines.length; line++)
		try {
			String bits = lines[line].trim();
			if (bits.length() > 0) {
				int ee = bits.indexOf('=');
				int pp = bits.indexOf("+=");
				if (pp != -1 && pp < ee) {
					String name = bits.substring(0, pp).trim();
					Value value = map.lookup(namespace, name);
					if (value == null)
						throw new LocatedException("Syntax error: '"+name+"' not found for '+=' declaration", sourcePath, lineNumber+line);
					String s = bits.substring(pp+2).trim();
					// Unlike applyVariables, the old and added values are joined with one space,
					// so "a" plus "b" gives "a b"; entries are keyed namespace + "." + name.
					Value added = new LiteralValue(map.expand(processor, namespace, s));
					value = new LiteralValue(value.evaluate(processor) + " " + added.evaluate(processor));
					map.put(namespace+"."+name, value);
					continue;
				}
				pp = bits.indexOf("-=");
				if (pp != -1 && pp < ee) {
					String name = bits.substring(0, pp).trim();
					Value value = map.lookup(namespace, name);
					if (value == null)
						throw new LocatedException("Syntax error: '"+name+"' not found for '-=' declaration", sourcePath, lineNumber+line);
					String s = bits.substring(pp+2).trim();
					String remove = map.expand(processor, namespace, s);
					String v = value.evaluate(processor);
					int xx = v.indexOf(remove);
					// The value is stored back even when nothing was removed.
					if (xx >= 0) {
						v = v.substring(0, xx) + v.substring(xx+remove.length());
						value = new LiteralValue(v);
					}
					map.put(namespace+"."+name, value);
					continue;
				}
				if (ee == -1)
					throw new LocatedException("Syntax error: no '=', '+=' or '-='", sourcePath, lineNumber+line);
				String name = bits.substring(0, ee).trim();
				String value = bits.substring(ee+1).trim();
				value = map.expand(processor, namespace, value);
				map.put(namespace+"."+name, new LiteralValue(value));
				continue;
			}
		}
		catch (LocatedException e) {
			throw new LocatedException(e, sourceName, lineNumber+line);
		}
	}
	
	// 
	//	B U I L D   P R O C E S S   C O N T R A C T
	//	*******************************************
	//
	public void browse(BuildManager session, Collection c) {
		c.add("Namespace: "+namespace);
		c.add("Source: "+sourcePath+", line "+lineNumber);
		if (text != null) {
			// Lines are trimmed and sorted before display, so the browser shows them in sorted
			// order, not in source order.
			XmlLineList lines = new XmlLineList(text.split("\n"));
			lines.trimAll();
			lines.sort(null);
			c.add(new NamedCollection("Variables", lines));
		}
		else
			c.add("No Variables");
	}
	
	//
	//	P R O P E R T I E S
	//  *******************
	//
	public final String getSourcePath() {
		return sourcePath;
	}

	// 
	//	M E T A D A T A
	//   *************
	//
	@Override
	public String toString() {
		return "Settings";
	}
	
	// 
	//	C O N S T R U C T A B L E   I N T E R F A C E
	//	*********************************************
	//
	public void construct(DocumentParser processor, Object context, XmlElement e) {
		// The namespace is the owner's kind, for example "configuration" for a Configuration.
		Identifiable described = (Identifiable)context;
		namespace = described.getKind();
		// A missing element leaves text null, making both apply methods no-ops.
		if (e != null) {
			text = e.getText();
			sourcePath = e.getFile();
			sourceName = e.getPath();
			lineNumber = e.getLine();
		}
		else {
			text = null;
		}
	}
}
