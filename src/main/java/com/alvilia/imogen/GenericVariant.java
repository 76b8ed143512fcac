package com.alvilia.imogen;

/**
 * The generic 'anything' variant.
 */
final class GenericVariant extends TargetTypes {
   /**
    * @return the string "Generic".
    */
   public final String toString() {
      // Only the display name is defined here.
      return "Generic";
   }
}
