/*
 * Receives notice when relations are added or removed.
 */
package com.im.df.api.support;

public interface DFRelationDataListener {

    void relationAdded(DFRelationDataEvent evt);

    void relationRemoved(DFRelationDataEvent evt);
}
