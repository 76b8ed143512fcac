/*
 * Exposes a count, an optional limit, an enabled flag and a label.
 */
package com.alvilia.imogen;

public interface Metrics extends Described {

   public Long getCount();

   public boolean isEnabled();

   public Long getLimit();

   public String getLabel();
}
