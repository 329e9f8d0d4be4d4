package com.im.df.api.support;

import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFRelationDataProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;

/**
 * Relation change event. The source is the DFRelationDataProvider.
 */
public final class DFRelationDataEvent extends EventObject {

    private Collection<? extends Comparable<?>> rowIDs;
    private Collection<? extends Comparable<?>> oppositeRowIDs;
    private DFField changedField;

    /**
     * Creates an event from an arbitrary subset of the rows from the complete {@link com.im.df.api.dml.DFEntityDataProvider}s' relation
     * @param source the source of this event as id of the {@link DFRelationDataProvider}
     * @param rowIDs the ids of rows that are effected with add/update/remove operation in the {@link DFRelationDataProvider}
     * @param changedField the field that has changed
     */
    public DFRelationDataEvent(DFRelationDataProvider source, Collection<? extends Comparable<?>> rowIDs, DFField changedField) {
        // An event with no opposite side receives an empty immutable set instead of null.
        this(source, rowIDs, Collections.EMPTY_SET, changedField);
    }

    /**
     * Creates an event
     * @param source the source of this event
     * @param rowIDs  the ids of rows that are effected with operation in the {@link DFRelationDataProvider}
     * @param oppositeRowIDs the ids of rows that are effected with operation on the opposite side in the {@link DFRelationDataProvider}
     * @param changedField the field that has changed
     */
    public DFRelationDataEvent(DFRelationDataProvider source, Collection<? extends Comparable<?>> rowIDs, Collection<? extends Comparable<?>> oppositeRowIDs, DFField changedField) {
        super(source);
        // The collections are stored as passed, with no copy and no null check. A caller that
        // changes them later changes the event too.
        this.rowIDs = rowIDs;
        // No getter exposes these ids.
        this.oppositeRowIDs = oppositeRowIDs;
        this.changedField = changedField;
    }

    public DFField getChangedField() {
        return changedField;
    }
    
    /**
     * 
     * @return the rowIDs that were affected
     */
    public Collection<? extends Comparable<?>>  getRowIDs() {
        return rowIDs;
    }
}
