package com.alvilia.imogen;

/**
 * A generic target kind.
 */
final class GenericKind extends TargetTypes {

    public final String toString() {
        // Fixed label; every generic kind prints as "Generic".
        return "Generic"; //$NON-NLS-1$
    }

}
