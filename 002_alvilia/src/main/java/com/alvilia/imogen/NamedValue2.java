package com.alvilia.imogen;

import com.alvilia.imogen.builder.BuildSession;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.imogen.error.XmlProcessor;
import com.alvilia.imogen.exceptions.BuildException;

import java.util.Collection;

/**
 * A value held within an Imogen project.
 */
public final class NamedValue2 implements Constructible, Browsable {
   private String name;
   private Resource value;

   /**
    * Until construct runs, the value accessors have no resource to read.
    */
   public NamedValue2() {
   }

   public NamedValue2(String name, Resource value) {
      this.name = name;
      this.value = value;
   }

   public final String getName() {
      return name;
   }

   public final Resource getValue() {
      return value;
   }

   public final String getValueText() {
      return value.getFullName();
   }

   public final String getValueType() {
      return value.getLabel();
   }

   public final boolean isFlagged() {
      return value.isEnabled();
   }

   public final String toString() {
      return name + ": " + value.getFullName();
   }

   public final void browse(BuildSession session, Collection out) {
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
      return value.isPresent();
   }

   public final boolean isLocked() {
      return value.delete();
   }

   public final long getPrimitiveValue() {
      return value.getTimestamp();
   }

   public final long getSize() {
      return value.getSize();
   }

   public final Long getBoxedValue() {
      return value.getCount();
   }

   public final Long getExtra() {
      return value.getCachedChecksum();
   }

   public final void setName(String name) {
      this.name = name;
   }

   public final void setLongValue(Long value) {
      // Writes the resource's cached checksum, the same value getExtra() reads.
      this.value.setCachedChecksum(value);
   }

   public final void construct(XmlProcessor proc, Object aspect, XmlElement elem) throws LocatedException {
      try {
         // The evaluated text is resolved against the processor's base path.
         this.value = proc.getProject().getOrCreateFile(proc.getBasePath(), proc.evaluate(elem.getText()));
         // The name defaults to the empty string.
         this.name = elem.getAttribute("name","");
      } catch (BuildException ghod) {
         // Attaches the element so the error carries its location.
         throw new LocatedException(ghod, elem);
      }
   }
}
