/*
 * Data access contract for one entity's rows. It covers counting, distinct values, fetching rows
 * by ID, deleting, inserting and batch updates, with read-only or read-write progress environments
 * passed to the operations that take them.
 */
package com.im.df.api.support;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFField;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface DFDao {

    int getRowCount(DFEnvironmentRO environment);

    /**
     * Retrieves distinct values for a field.
     */
    List retrieveDistinctValues(String fieldId);
    
    /**
     * Results are keyed by row ID, and each row is a map from field ID to value.
     */
    Map<Comparable<?>, Map<String, Object>> getData(Collection<? extends Comparable<?>> ids);

    Map<Comparable<?>, Map<String, Object>> getData(Collection<? extends Comparable<?>> ids, List<DFField> fields);

    List<? extends Comparable<?>> deleteIds(List<? extends Comparable<?>> ids,
            DFEnvironmentRW environment);

    DFUpdateInfo insert(Map<String, Object> values, Map<String, Object> extraValues, DFEnvironmentRW environment);

    /**
     * Returns a result for each update description; the strict flag is passed through to the
     * implementation.
     */
    Map<DFUpdateDescription, DFUpdateResult> update(List<DFUpdateDescription> updates, boolean strict, DFEnvironmentRW environment);

}
