package com.im.df.api.dml;

import com.chemaxon.ijc.commons.datarequest.api.RelationalData;
import com.google.common.collect.Table;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.support.DFUpdateInfo;
import com.im.df.api.support.SortDirective;

import java.util.List;

/**
 *         Provider of data for {@link com.im.df.api.ddl.DFSchema}. It can create relevant data providers to the entities, data trees and relations.
 */
public interface DFSchemaDataProvider {

    /**
     * Extended attribute key; when set, the first load of data is turned off.
     */
    public static final String XATTR_TURN_INIT_LOAD = "TurnOffInitialLoading";

    /**
     * Used for schema validation
     *
     * @return
     */
    public DFSchema getSchema();

    public DFEntityDataProvider getEntityDataProvider(DFEntity e);

    public DFDataTreeDataProvider getDataTreeDataProvider(DFDataTree dataTree);

    public DFRelationDataProvider getRelationshipDataProvider(DFRelationship.Direction dir);

    /**
     *
     * @param dataTree
     * @param forceLoadIds
     * @param env
     * @return default result set for given data tree, loading its ids if none are loaded yet.
     */
    public DFResultSet getDefaultResultSet(DFDataTree dataTree, boolean forceLoadIds, DFEnvironmentRO env);

    /**
     *
     * @param dataTree
     * @return true if there is an already default result set for given data tree, false otherwise
     */
    public boolean hasDefaultResultSet(DFDataTree dataTree);

    /**
     * Inserts the changeset into the underlaying data-source.
     *
     * @param insertion
     * @param env
     * @return the update info
     */
    public DFUpdateInfo insert(DFInsertDescription insertion, DFEnvironmentRO env);

    /**
     * Queries for IDs matching the query.
     *
     * @param dataTree
     * @param query
     * @param sort
     * @param consumer
     */
    public List<? extends Comparable<?>> queryForIds(DFDataTree dataTree, DFTermExpression query, SortDirective sort, EarlyResultsConsumer consumer,
            DFEnvironmentRO env);

    /**
     * Works like the other overload, but queries for the IDs of the given entity inside the data
     * tree.
     */
    public List<? extends Comparable<?>> queryForIds(DFEntity entity, DFDataTree dataTree, DFTermExpression query, SortDirective sort,
            EarlyResultsConsumer consumer, DFEnvironmentRO env);

    /**
     * Queries for data of given rows and fields.
     *
     * @param rv the root vertex.
     * @param ids
     * @param fields
     * @return 2D data with every row as a record of the fields
     * @deprecated
     */
    @Deprecated
    public Table<Comparable<?>, String, Object> queryForData(DFDataTree.Vertex rv, List<? extends DFField> fields, List<? extends Comparable<?>> ids);

    /**
     * Queries for data and returns an entity, representing the complex vertex structure of the results.
     *
     * @param root
     * @param ids
     * @param fields
     * @param env
     * @return
     * @see RelationalData
     */
    public RelationalData queryForData(DFDataTree.Vertex root, List<? extends Comparable<?>> ids, List<? extends DFField> fields, DFEnvironmentRO env);
}
