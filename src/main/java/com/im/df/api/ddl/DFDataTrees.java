package com.im.df.api.ddl;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFResultSets;
import com.im.df.api.dml.VertexStates;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Static helpers for creating data trees and reading selected data; never instantiated.
 */
public final class DFDataTrees {

    private DFDataTrees() {
    }

    /**
     * Creates a new DataTree (DDL) with root entity.
     *
     * @param rootEntity root entity
     * @param dataTreeName DataTree name
     */
    public static DFDataTree createDataTree(DFEntity rootEntity, String dataTreeName, DFEnvironmentRW env) {
        DFSchema schema = rootEntity.getSchema();
        DFContainer<DFDataTree> dataTrees = schema.getDataTrees();

        // Only the first offered new type is used, and its options must be NewDataTree, otherwise
        // the cast fails. If no type is offered, get(0) throws.
        DFNewType<DFDataTree> nt = dataTrees.getNewTypes().get(0);
        DFNewTypeWellKnownOptions.NewDataTree options = (DFNewTypeWellKnownOptions.NewDataTree) nt.getOptions();
        options.setNewDFItemNameSafe(dataTreeName);
        options.setRootEntity(rootEntity);

        // Only the first created item is returned. An empty result throws NoSuchElementException.
        return nt.create(env).iterator().next();
    }

    /**
     * Looks for fields which vertex states are selected and queries for a
     * single row for each vertex state. Applies the user selection and returns
     * the row as a result.
     *
     * @param dt data tree
     * @param fields fields to be queried
     * @return Row with selected fields
     */
    public static Map<String, Object> getDataForFirstSelectedRow(DFDataTree dt, final List<? extends DFField> fields) {
        // Returns early, so no result set is built for an empty request.
        if (fields.isEmpty()) {
            return ImmutableMap.of();
        }

        // Grouping fields by their vertex state lets each state be queried once, even when many
        // fields share it.
        ImmutableMultimap.Builder<DFResultSet.VertexState, DFField> vsToFields = ImmutableMultimap.builder();
        DFResultSet.VertexState rootVS = DFResultSets.forDataTree(dt).getRootVertexState();
        for (DFField field : fields) {
            DFResultSet.VertexState fieldVS = VertexStates.findVertexState(rootVS, field);
            vsToFields.put(fieldVS, field);
        }

        Map<String, Object> results = Maps.newHashMap();

        for (Map.Entry<DFResultSet.VertexState, Collection<DFField>> entry : vsToFields.build().asMap().entrySet()) {
            DFResultSet.VertexState fieldVS = entry.getKey();
            List<? extends Comparable<?>> selectedRowsIds = fieldVS.getSelectedRowsIds();
            if (!selectedRowsIds.isEmpty()) {
                // Only the first selected row is read; further selections are ignored.
                Comparable<?> id = selectedRowsIds.get(0);

                // Each state's query asks only for the fields grouped under this state.
                Map<String, Object> row = fieldVS.getData(Collections.singletonList(id), Sets.newHashSet(entry.getValue()), DFEnvironmentRO.DEV_NULL).get(id);
                // If no row comes back, that state's fields are absent from the result. If a field
                // is missing from a returned row, it is stored with a null value.
                if (row != null) {
                    // save data into results
                    Collection<DFField> vsFields = entry.getValue();
                    for (DFField vsField : vsFields) {
                        String fieldId = vsField.getId();
                        Object fieldData = row.get(fieldId);
                        results.put(fieldId, fieldData);
                    }
                }
            }
        }

        // Callers get a read-only view; a state with no selection contributes no keys.
        return Collections.unmodifiableMap(results);
    }
}
