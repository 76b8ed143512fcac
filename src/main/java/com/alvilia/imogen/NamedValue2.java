/*
 * Pairs a name with a BuildFile and passes most getters through to that file: the value text is
 * its full path, isSet tells whether it exists, and getSize gives its size. construct fills both
 * parts from an XML element and registers the file as a project resource.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.BuildException;

import java.util.Collection;

/**
 * A value held within an Imogen project.
 */
public final class NamedValue2 implements Constructible, Browsable {
   private String name;
   private BuildFile value;

   /**
    * value stays null here, so each accessor that uses it throws NullPointerException until
    * construct or the two-argument constructor has run.
    */
   public NamedValue2() {
   }

   public NamedValue2(String name, BuildFile value) {
      this.name = name;
      this.value = value;
   }

   public final String getName() {
      return name;
   }

   public final BuildFile getValue() {
      return value;
   }

   public final String getValueText() {
      return value.getFullPath();
   }

   public final String getValueType() {
      return value.getName();
   }

   public final boolean isFlagged() {
      return value.isEnabled();
   }

   public final String toString() {
      return name + ": " + value.getFullPath();
   }

   public final void browse(BuildManager session, Collection out) {
      out.add("Name: $(" + name + ")");
      out.add(value);
   }

   public final Long getLongValue() {
      return value.getLimit();
   }

   public final String getStringValue() {
      return value.getParentPath();
   }

   public final void clearValue() {
      value.invalidate();
   }

   public final boolean isSet() {
      return value.exists();
   }

   public final boolean delete() {
      return value.delete();
   }

   public final long getPrimitiveValue() {
      return value.getTimestamp();
   }

   public final long getSize() {
      return value.getFileSize();
   }

   public final Long getBoxedValue() {
      return value.getLimit();
   }

   public final Long getExtra() {
      return value.getCachedTimestamp();
   }

   public final void setName(String name) {
      this.name = name;
   }

   public final void setLongValue(Long value) {
      // Sets the file's cached timestamp, which getExtra reads back; this object keeps no copy.
      this.value.setCachedTimestamp(value);
   }

   public final void construct(DocumentParser proc, Object aspect, XmlElement elem) throws LocatedException {
      try {
         // The element text is evaluated, then added as a resource relative to the parser's base
         // path. The name attribute defaults to "". A BuildException is wrapped together with the
         // element.
         this.value = proc.getProject().addResource(proc.getBasePath(), proc.evaluate(elem.getText()));
         this.name = elem.getAttribute("name","");
      } catch (BuildException e) {
         throw new LocatedException(e, elem);
      }
   }
}
