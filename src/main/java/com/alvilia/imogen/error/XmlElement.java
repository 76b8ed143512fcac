package com.alvilia.imogen.error;

import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.Browsable;
import com.alvilia.imogen.builder.BuildManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A mutable XML element: tag name, character data, attributes, child elements
 * and the source location it was read from.
 */
public final class XmlElement implements Browsable, Serializable {
	
	
	
	/** Tag name of this element */
	private String name;
	
	/** buffer for the character data */
	private StringBuilder text;
	
	/** Lazily created attributes map for this element */
	private Map attributes;
	
	
	
	private List children;
	

	private String file;

	private String path;

	private int line;

	private String namespace;
	
	
	
	public XmlElement( int nChildren, String name, String file, String path, int line, String namespace){
		// Attributes stay null until setAttribute or setAttributes is called.
		this.name = name.intern();
		this.attributes = null;
		this.children = new LinkedList();
		this.text = new StringBuilder();
		this.file = file;
		this.path = path;
		this.line = line;
		this.namespace = namespace;
	}
	
	/** returns true if children>0*/
	public final boolean hasChildren(){
		if ( children.isEmpty()) return false;
		return true;
	}
	
	/** return the tag name */
	public final String getName(){
		return name;
	}
	
	public final String getText() {
		return this.text.toString();
	}
	
	/** Append characters to the character data */
	public final void appendChars(char[] chars, int start, int len){
		text.insert( text.length(),  chars,  start,  len);
	}
	
	/**
	 * Copy in the text content of another XmlElement
	 */
	public final void appendContent( XmlElement e ){
		// Copies only the other element's text, not its attributes or children.
		text.append(e.text.subSequence(0, e.text.length()));
	}
	
	
	public final void appendText(String text){
		this.text.append( text );
	}
	
	public final void setText(String text){
		this.text.setLength(0);
		this.text.append(text);
	}
	
	
	

	/**
	 * Adds a node to the end of the children list.
	 */
	public final void appendChild(XmlElement element) {
		children.add( element );	
	}


	/** Pretty print the content of this tag */
	@Override
	public final String toString(){
		if (text.length()>0){
			// Shows trimmed text only, without attributes or children; name "a" with text " x "
			// gives "<a>x</a>".
			return "<" + name + ">" + text.toString().trim() + "</" + name + ">";
		}else{
			return "<" + name + ">"; 
		}
	}

	public final String getFile() {
		return this.file; 
	}

	public final String getPath() {
		return this.path;
	}

	public final int getLine() {
		return this.line;
	}

	public final void setAttributes( Map attributes) {
		this.attributes = attributes;
	}
	
	public final void setAttribute(String name, String value){
		if (attributes==null) attributes = new HashMap();
		attributes.put(name, value);
	}
	
	public final String getRequiredAttribute(String name ) throws LocatedException {		
		String s = getAttribute(name, null);
		if ( s == null){
			throw new LocatedException("Expected attribute '" + name + "' in " + this, file, line); //NON-NLS
		}
		return s;		
	}

	public final String getAttribute(String name, String defaultValue) {
		if ( attributes==null ) return defaultValue;
		// Values are cast to String, so a map passed to setAttributes must hold only String
		// values.
		var v = (String)attributes.get( name );
		  if ( v==null ) return defaultValue;
		  return v;
	}
	
	

	/**
	 * Find the first child element with the given name, or null if there is none.
	 */
	public final XmlElement findChild(String name, XmlElement element) {
		for ( var child : (List<XmlElement>)children ){
			if ( child.name.equals(name)) return child;
		}		
		
		return null;
	}
	
	
	public final String getChildText(String name, String defaultValue) {
		XmlElement val = findChild(name, (XmlElement) null);
		if ( val == null) return defaultValue;
		// Returned untrimmed, unlike toString and equals.
		return val.text.toString();
	}

	public final XmlElement getChild(String name) throws LocatedException {
		for ( var child : (List<XmlElement>)children ){
			if ( child.name.equals(name)) return child;
		}
		
		throw new LocatedException("Failed to find element '" + name + "' in <" + this.name + ">", this);
	}

	/** The first child element with the given name; throws when there is none, like getChild. */
	public final XmlElement getRequiredChild(String name) throws LocatedException {
		return getChild(name);
	}



	

	/**
	 * Find the children of this node matching the name given, and return them as a list.
	 * If no such children exist, return an empty collection.
	 */
	public final List getChildrenNamed(String name) {
		List result = null;
		for ( var child : (List<XmlElement>)children ){
			if ( child.name.equals(name) ){
				// The list is allocated only on the first match. With no match, the shared
				// immutable empty list is returned, so callers must not add to it.
				if ( result == null) result = new ArrayList(children.size());
				result.add(child);
			}
		}
		
		if ( result != null ) return result;
		
		return Collections.emptyList();
	}

	/** Return the list of child elements */
	public final List getChildren(){
		// Returns the live list; changes to it change this element.
		return children;
	}

	public final boolean getBooleanAttribute(String name, boolean defaultValue) throws LocatedException {
		String value = getAttribute( name, null);
		if ( value == null) return defaultValue;

		try { 
			// Any value other than "true", ignoring case, gives false.
			return Boolean.parseBoolean(value);
		}catch (NumberFormatException e){
			throw new LocatedException( e.getMessage(), this);
		}
	}

	/**
	 *  Return the named integer attribute, evaluated by the processor.
	 *  If it does not exist or is not a number throw LocatedException.
	 */
	public final int getIntAttribute(DocumentParser processor, String name) throws LocatedException {

		try {
			// The attribute is passed through the processor before parsing. Any failure, including
			// a missing attribute, is rethrown with only its message and this element's file and
			// line.
			return Integer.parseInt(
					processor.evaluate( getRequiredAttribute(name))
					);
		}catch ( Exception e){							
			throw new LocatedException( e.getMessage(), file, line);
		}		
	}


	public final int getIntAttribute(String name, int defaultValue) throws LocatedException {
		String value = getAttribute(name, null);
		if (value == null) return defaultValue;
		try {
			return Integer.parseInt( value);
		}catch ( NumberFormatException e){
			throw new LocatedException( e.getMessage(), file, line);
		}
	}

	/** Copy a list of XmlElement into us */
	public final void addChildren(List list) {
		for ( var e : (List<XmlElement>)list){
			addChild(e);
		}
	}
	
	public final void addChild(XmlElement child){
		// Null children are ignored here, unlike appendChild.
		if (child == null) return;		
		children.add(child);
	}

	/**
	 * Remove a child node. 
	 * The search is done by identity and only the first match is removed.
	 */
	public final void removeChild( XmlElement child) {
		// Matches by identity, not equals; throws if the node is not a direct child.
		for ( var iterator = children.iterator(); iterator.hasNext();){
			if ( iterator.next()==child ){
				iterator.remove();
				return;
			}
		}
		
		throw new IllegalArgumentException("The node " + child + " was not found in " + this);
			
	}	
	
	
	/**
	 *  Finds all matches of from in this node and its children and replaces them with to.
	 */
	public final void replaceAll( String from, String to) {
		int start = 0;
		int fromLength = from.length();
		int toLength = to.length();
		int pos;
		// The search resumes just after each inserted replacement. For example,
		// from "$x" to "1" turns "$x+$x" into "1+1". The same replacement then recurses through
		// all descendants.
		while ((pos = text.indexOf(from, start)) >= 0){
			text = text.replace(pos, pos+fromLength, to); 
			start = pos + toLength;
		}		
		for ( var e : (List<XmlElement>)children){
			e.replaceAll(from, to);
		}
	}
	
	
	/** Returns the attributes map, or null if none were set */
	public final Map getAttributes() {
		return this.attributes;
	}

	@Override
	public final void browse(BuildManager session, Collection v) {
		// Adds the trimmed text if non-empty, then each attribute as key="value", then the child
		// elements themselves.
		String text = this.text.toString().trim();
		if ( text.length() > 0){
			v.add(text);
		}
		if ( attributes != null){
			for ( var e :	(Set<Map.Entry<String, String>>)this.attributes.entrySet()){
				v.add( e.getKey() + "=\"" + e.getValue() + "\"");
			}
		}
		v.addAll( children );
	}
	
	@Override
	public final boolean equals(Object other){
		if ( other instanceof XmlElement ){
			XmlElement e = (XmlElement) other;
			if ( ! this.name.equals(e.name)){
				return false;
			}						
			String text1 = this.text.toString().trim();
			String text2 = e.text.toString().trim();
			if ( ! text1.equals(text2)){
				return false;
			}
			// Attributes match only if both maps are null or both are non-null and equal; a null
			// map never equals an empty one. Children are compared in order by this same method.
			// File, path, line and namespace are ignored.
			if ( (this.attributes != null && e.attributes != null ) ||
					this.attributes == e.attributes					
					){
				if ( this.attributes != null ){
					if ( ! this.attributes.equals( e.attributes )) return false;
				}
				return this.children.equals( e.children);
			}
			return false;
		}
		return false;
	}

	public final Enum getEnumAttribute(Class enumClass, String name, Enum defaultValue) throws LocatedException {
		
		String s = getAttribute(name, null);
		String value;
		if ( s != null){
			// For example, "release-fast" becomes "RELEASE_FAST"; the error reports the value as
			// written.
			value = s.replace( "-", "_").toUpperCase();
		}else{
			return defaultValue;
		}
				
		try {
			return Enum.valueOf(enumClass, value );
		}catch( IllegalArgumentException e){
			throw new LocatedException("The value '" + s + "' is not valid for " + name, this);
		}
	}

	public final String getNamespace() {
		return namespace;
	}

	/**
	 * Writes this element and its descendants as XML text into the buffer, each line mapped to the
	 * file and line the element was read from, so validation errors point at the source. The root
	 * writes the DOCTYPE first.
	 */
	public final void writeTo(com.alvilia.imogen.validation.ValidatingBuffer buffer, boolean root) throws LocatedException {
		if (root) buffer.startDoctype(name);
		StringBuilder tag = new StringBuilder("<").append(name);
		if (attributes != null) {
			for (var e : (Set<Map.Entry<String, String>>) attributes.entrySet()) {
				tag.append(' ').append(e.getKey()).append("=\"")
					.append(com.alvilia.imogen.utils.XmlUtil.escapeXml(String.valueOf(e.getValue()))).append('"');
			}
		}
		String content = text.toString();
		if (children.isEmpty() && content.trim().length() == 0) {
			buffer.appendLine(tag.append("/>").toString(), file, line);
			return;
		}
		tag.append('>').append(com.alvilia.imogen.utils.XmlUtil.escapeXml(content.trim()));
		if (children.isEmpty()) {
			buffer.appendLine(tag.append("</").append(name).append('>').toString(), file, line);
			return;
		}
		buffer.appendLine(tag.toString(), file, line);
		for (var child : (List<XmlElement>) children) {
			child.writeTo(buffer, false);
		}
		buffer.appendLine("</" + name + ">", file, line);
	}
}
