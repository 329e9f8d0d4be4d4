package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;

/**
 * Capability marking that an entity supports a data tree; it holds only attribute names.
 */
public interface DBDataTreeCapability extends DFCapability {

    /**
     * Xattribute to store ID-based filter of the search results.
     */
    String FILTER_SEARCH_RESULTS = "filterSearchResults";

    /**
     * Changes the behaviour of convergent tree creation to load ALL children
     * rows of the current filter... Can cause problems when parent has
     * millions of children...
     */
    String LOAD_ALL_CHILDREN_ROWS = "loadAllConvergent";
}
