/*
 * Reports the outcome of an update: a failure carries only the exception, while a success carries
 * a changed-row count and, depending on the constructor, the changed row IDs, the original IDs and
 * the original values per row. isSuccessful only checks that no exception was stored. Unless the
 * three-argument constructor is used, originalIds is the same list as changedRowsIds.
 */
package com.im.df.api.support;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Result of update operation
 */
public class DFUpdateResult {
    private Exception exc;
    private int changedRowsCount;
    private List changedRowsIds;
    private List originalIds;

    private Map<Object, Map<String, Object>> originalData;

    private DFUpdateResult(Exception exc, int changedRowsCount, List changedRowsIds, Map<Object, Map<String, Object>> originalData) {
        this.exc = exc;
        this.changedRowsCount = changedRowsCount;
        // A null list stays null, so getChangedRowsIds and getOriginalIds return null for
        // exception and count-only results.
        this.changedRowsIds = changedRowsIds == null ? null : Collections.unmodifiableList(changedRowsIds);
        this.originalIds = this.changedRowsIds;
        this.originalData = originalData;
    }

    public DFUpdateResult(Exception exc) {
        this(exc, 0, null, null);
    }

    public DFUpdateResult(int changedRowsCount) {
        this(null, changedRowsCount, null, null);
    }

    public DFUpdateResult(List changedRowIDs) {
        this(null, changedRowIDs.size(), changedRowIDs, null);
    }

    public DFUpdateResult(Map<Object, Map<String, Object>> originalData) {
        // The count and the IDs both come from the map keys: two keys give a count of 2 and a list
        // of those keys in the map's iteration order.
        this(null, originalData.size(), new ArrayList<Object>(originalData.keySet()), originalData);
    }

    public DFUpdateResult(Map<Object, Map<String, Object>> originalData, List changedRowIDs, List originalIDs) {
        this(null, changedRowIDs.size(), changedRowIDs, originalData);
        this.originalIds = Collections.unmodifiableList(originalIDs);
    }


    public boolean isSuccessful() {
        return this.exc == null;
    }
    
    public Exception getException() {
        return this.exc;
    }
    
    public List<? extends Comparable<?>> getChangedRowsIds() {
        return this.changedRowsIds;
    }

    public List getOriginalIds() {
        return originalIds;
    }


    public int getChangedRowsCount() {
        return changedRowsCount;
    }

    public Map<Object, Map<String, Object>> getOriginalData() {
        return this.originalData;
    }
}
