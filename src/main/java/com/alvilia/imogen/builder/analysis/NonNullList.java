package com.alvilia.imogen.builder.analysis;

import java.util.ArrayList;

/**
 * A list that silently ignores null elements.
 */
final class NonNullList extends ArrayList {
    
    NonNullList(TreeBrowser p) {}

    /**
     * Lets browse implementations add null freely; such elements are dropped and add returns
     * false.
     */
    @Override
    public boolean add(Object element) {
        if(element == null) return false;
        return super.add(element);
    }
    
}
