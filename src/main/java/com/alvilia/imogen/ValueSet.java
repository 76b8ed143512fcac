package com.alvilia.imogen;

import com.alvilia.collect.SortedArraySet;
import com.alvilia.imogen.error.BuildException;

import java.util.Iterator;

/**
 * Presents a sorted set of values. Values are compared case-insensitively.
 * <p>
 * This object does support negation, but in a simple way. A ValueSet that
 * contains an entry that starts with '!' has the negation of the value as a
 * negative case. So if the ValueSet contains "!foo" then {@link #contains(String)}
 * with "foo" will return false, and "!foo" is not counted by {@link #size()}.
 */
public class ValueSet {

   /**
    * Compared case-insensitively, so "Debug" and "debug" are the same entry.
    */
   protected SortedArraySet values = new SortedArraySet(String.class);
   private int count;

   public ValueSet() {
      // The comparator must be in place before any value is added.
      values.setComparator(String.CASE_INSENSITIVE_ORDER);
   }

    /**
    * Parses a comma-separated list of values into a new instance of the
    * given class. Each value is trimmed and interned before it is added.
    *
    * @param all The supplied text of values, which are simply separated with
    * a ','.
    * @param defaults Returned as is if the text holds no values.
    * @param clazz The ValueSet class to instantiate with its 0-arg constructor.
    * @return a new instance holding the parsed values; or the
    * supplied default object.
    */
   public static ValueSet parse(String all, ValueSet defaults, Class clazz) {
      all = all.trim();
      ValueSet out;
      // all must not be null.
      if (all.length()==0 || (all=all.trim()).length()==0) return defaults;
      String bits[];
      // ",,," splits to no parts at all, so the defaults are returned.
      if ((bits=all.split(",")).length == 0) return defaults;
      try {
         // The class needs an accessible no-arg constructor; any failure is wrapped.
         out = (ValueSet) clazz.newInstance();
         for (int ii=0; ii<bits.length; ii++) {
            // Interning makes equal values share a single String instance.
            out.add(bits[ii].trim().intern());
         }
      } catch (Exception e) {
         throw new BuildException(e);
      }

      /* Finished; return what we have got */
      return out;
   }

   /**
    * Finds whether the specified value is present in this set. A value
    * starting with '!' is contained if the value without the '!' is not.
    *
    * @param value A constraint value, eg: 'debug' or 'release'.
    * @return true if the value or the absence of is in the set; false
    * otherwise.
    */
   public final boolean contains(String value) {
      // "!foo" is true when "foo" is absent, and "!!foo" is true when "foo" is present.
      if (value.length()>0 && value.charAt(0)=='!') {
         return (contains(value.substring(1))) ? false : true;
      } else {
         return values.containsElement(value);
      }
   }

   public final boolean containsAll(ValueSet set) {
      // The other set's "!" entries count too: "!foo" there requires this set to lack "foo".
      for (Iterator ii=set.values.iterator(); ii.hasNext(); ) {
         if (!contains((String) ii.next())) return false;
      }
      return true;
   }

   /**
    * Lists the constraint strings in this set, separated by commas.
    */
   public String toString() {
      // Entries come out in case-insensitive order; an empty set gives "".
      StringBuilder t = new StringBuilder();
      for (Iterator ii=values.iterator(); ii.hasNext(); ) {
         if (t.length()>0) t.append(", ");
         t.append((String) ii.next());
      }
      return t.toString();
   }

   /**
    * Adds a value to this instance.
    */
   public final boolean add(String value) {
      boolean added;
      count+=((added=values.addIfAbsent(value)) && (value.length()==0 || value.charAt(0)!='!')) ? 1 : 0;
      return added;
   }

   /**
    * Finds the number of non-negations in this set.
    */
   public final int size() {
      return count;
   }
}
