/*
 * Turns the text of a settings XML element into variable assignments under a namespace taken from
 * the parent's name. Each non-blank line is "name = value", "name += value" or "name -= value".
 * applyVariables writes strings through the parser's variables, and applyVariablesWith writes
 * ConstantValue objects into a Variables table under the key "namespace.name". construct must run
 * first, since it fills the namespace, the text and the location that both apply methods and
 * browse read.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.eval.ConstantValue;
import com.alvilia.imogen.eval.Value;
import com.alvilia.imogen.eval.Variables;
import com.alvilia.imogen.error.UnknownVariableException;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.xml.ElementException;
import com.alvilia.imogen.xml.XmlElement;
import com.alvilia.util.XmlLineList;

import java.io.Serializable;
import java.util.Collection;

/** A collection of configuration items that set up variables for the current context. */
public class Settings implements Constructible, Browsable, Serializable {
	/**
	 * variables holds the raw element text, or null when construct got no element, in which case
	 * both apply methods do nothing.
	 */
	private String namespace, variables;
	/**
	 * source goes into syntax errors raised here, while file (the element's path) is used when an
	 * error is rewrapped for a line.
	 */
	private String source, file;
	/**
	 * Starting line of the element; statement i of the split text is reported at line + i.
	 */
	private int line;
	
	public void applyVariables(DocumentParser parser) throws ElementException {
	    if (this.variables != null) {
	    	// Splitting on "\n" alone leaves any "\r", but the trim on each line removes it.
	    	String[] lines = variables.split("\n");
	    	for (int i = 0; i < lines.length; i++) {
	    		String line = lines[i];
	    		try {
				    line = line.trim();
				    if (line.length() > 0) {
		    			int ia = line.indexOf('=');
		    			int iaa = line.indexOf("+=");
		    			// The "+=" form wins only when its '+' sits just before the first '='. For
		    			// example "a += b=c" gives ia=3 and iaa=2, so it appends, while "a = b+=c"
		    			// gives ia=2 and iaa=5, so it assigns "b+=c".
		    			if (iaa != -1 && iaa < ia) {
		    				String name = line.substring(0, iaa).trim();
		    				// Appending needs an existing variable; an unknown name raises
		    				// UnknownVariableException.
		    				String value = parser.getVariable(namespace, name);
		    				if (value == null) {
	    			        	throw UnknownVariableException.create(name, parser);
		    				} else {
		    					// The untrimmed rest of the line is joined directly to the old
		    					// value. With x="a", "x += foo" yields "a foo" before resolving,
		    					// and the result is trimmed only after resolving.
		    					value = parser.resolveValue(namespace, value + line.substring(iaa + 2));
	    					    parser.setVariable(namespace, name, value.trim());
		    				}
		    			} else {
		    				int iad = line.indexOf("-=");
		    				if (iad != -1 && iad < ia) {
		    					String name = line.substring(0, iad).trim();
		    					String value = parser.getVariable(namespace, name);
		    					if (value == null) {
	    				        	throw UnknownVariableException.create(name, parser);
		    					} else {
		    						String remove = line.substring(iad + 2).trim();
		    						remove = parser.resolveValue(namespace, remove);
		    						// Only the first match is cut out and the result is not
		    						// trimmed: "a b a" minus "a" becomes " b a". If there is no
		    						// match, the variable is left untouched.
		    						int pos = value.indexOf(remove);
		    						if (pos >= 0) {
		    							value = value.substring(0, pos) + value.substring(pos + remove.length());
		    							parser.setVariable(namespace, name, value);
		    						}
		    					}
		    				} else {
			    			    // A non-blank line with no '=' at all is a syntax error.
			    			    if (ia == -1)
				    	            throw new ElementException("Syntax error: no '=', '+=' or '-='", source, this.line + i);
				    		    // Splitting at the first '=' lets the value itself contain '='.
				    		    String name = line.substring(0, ia).trim();
				    		    String value = line.substring(ia + 1).trim();
					            value = parser.resolveValue(namespace, value);
			    			    parser.setVariable(namespace, name, value);
		    				}
		    			}
		    		}
	    		} catch (ElementException ex) {
	    			// Any ElementException from this line is rethrown with the element's path and
	    			// the line's own number.
	    			throw new ElementException(ex, this.file, this.line + i);
	    		}
	    	}
	    }
	}

	/**
	 * Keeps the same line syntax as applyVariables, but works on Value objects in vars.
	 */
	public void applyVariablesWith(DocumentParser parser, Variables vars) throws ElementException {
	    if (this.variables != null) {
	    	String[] lines = variables.split("\n");
	    	for (int i = 0; i < lines.length; i++) {
	    		String line = lines[i];
	    		try {
				    line = line.trim();
				    if (line.length() > 0) {
		    			int ia = line.indexOf('=');
		    			int iaa = line.indexOf("+=");
		    			if (iaa != -1 && iaa < ia) {
		    				String name = line.substring(0, iaa).trim();
		    				Value value = vars.lookup(namespace, name);
		    				if (value == null) {
		    					throw new ElementException("Syntax error: '"+name+"' not found for '+=' declaration", source, this.line + i);
		    				} else {
		    					String expanded = vars.expandKeepingUndefined(parser, namespace, line.substring(iaa + 2).trim());
		    					// The new value is the evaluated old value, one space, then the
		    					// evaluated expansion. For example "-O2" plus "flags += -g" gives
		    					// "-O2 -g", frozen as a ConstantValue.
		    					value = new ConstantValue(value.evaluate(parser) + " " + new ConstantValue(expanded).evaluate(parser));
		    					vars.put(namespace + "."+ name, value);
		    				}
		    			} else {
		    				int iad = line.indexOf("-=");
		    				if (iad != -1 && iad < ia) {
		    					String name = line.substring(0, iad).trim();
		    					Value value = vars.lookup(namespace, name);
		    					if (value == null) {
		    						throw new ElementException("Syntax error: '"+name+"' not found for '-=' declaration", source, this.line + i);
		    					} else {
		    						String remove = line.substring(iad + 2).trim();
		    						remove = vars.expandKeepingUndefined(parser, namespace, remove);
		    						String current = value.evaluate(parser);
		    						int pos = current.indexOf(remove);
		    						// If the text is not found, the original Value object is
		    						// stored back unevaluated.
		    						vars.put(namespace + "."+ name, pos >= 0
		    								? new ConstantValue(current.substring(0, pos) + current.substring(pos + remove.length()))
		    								: value);
		    					}
		    				} else {
			    			    if (ia == -1)
				    	            throw new ElementException("Syntax error: no '=', '+=' or '-='", source, this.line + i);
				    		    String name = line.substring(0, ia).trim();
				    		    String value = line.substring(ia + 1).trim();
					            value = vars.expandKeepingUndefined(parser, namespace, value);
					            // A plain assignment always stores a fixed ConstantValue of the
					            // expanded text.
					            vars.put(namespace + "." + name, new ConstantValue(value));
		    				}
		    			}
		    		}
	    		} catch (ElementException ex) {
	    			throw new ElementException(ex, this.file, this.line + i);
	    		}
	    	}
	    }
	}
	
	public void browse(BuildManager manager, Collection accumulator) {
		accumulator.add("Namespace: "+this.namespace);
		accumulator.add("Source: "+this.source+", line "+this.line);
		if (this.variables != null) {
			// Lines are trimmed and blanks dropped, so the view lists only the statements.
			final XmlLineList list = new XmlLineList(this.variables.split("\n"));
			list.trimAll();
			list.removeBlankLines();
			NodeCollection nc = new NodeCollection("Variables", list);
			accumulator.add(nc);
		} else {
			accumulator.add("No Variables");
		}
	}

    public String toString() {
	    return "Settings";
    }

	public void construct(final DocumentParser parser, Object parent, final XmlElement xml) {
		// parent must be Identifiable, or the cast fails.
		Identifiable id = (Identifiable)parent;
		this.namespace = id.getName();
		if (xml != null) {
			this.variables = xml.getText();
			this.source = xml.getFile();
			this.file = xml.getPath();
			this.line = xml.getLine();
		} else {
			// With no element, the source, file and line fields keep whatever values they held
			// before.
			this.variables = null;
		}
	}
}
