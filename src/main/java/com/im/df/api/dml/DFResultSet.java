package com.im.df.api.dml;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFSearchDomain;
import com.im.df.api.support.SelectionDescription;
import com.im.df.api.support.SortDirective;

import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Wraps the query results. The result of a query may arrive in multiple batches and this class wraps the current state
 *
 */
public interface DFResultSet {

    public interface VertexState {

        public static final String PROP_IDS = "ids";
        public static final String PROP_SORT = "sort";
        public static final String PROP_SELECTION = "selection";

        public DFResultSet getResultSet();

        /**
         * Associated vertex, holds information about entities, indices etc.
         *
         * @return
         */
        public DFDataTree.Vertex getVertex();

        /**
         *
         * @return size of ids for this vertex
         */
        public int getSize();

        /**
         * Returns the ids of this vertex.
         */
        public List<? extends Comparable<?>> getIds();


        /**
         * Resolves the child IDs under one parent row, which may need loading through env.
         */
        public List<? extends Comparable<?>> getIdsForParentId(Comparable<?> parentID, DFEnvironmentRO env);

        public List<? extends Comparable<?>> getSelectedRowsIds();

        /**
         * Returns id on given index or null
         * @param index
         * @return
         */
        public Comparable<?> getIdAt(int index);

        /**
         * Returns index of the id or -1 if not found
         * @param id
         * @return
         */
        public int indexOfId(Comparable<?> id);


        /**
         * markSelected also adds the new ID to the current selection.
         */
        public void insertId(Comparable<?> newId, boolean markSelected, DFEnvironmentRW env);

        public void removeIds(List<? extends Comparable<?>> ids, DFEnvironmentRW env);

        /**
         * Reloads the ids of this vertex.
         *
         * @param env
         */
        public void reload(DFEnvironmentRO env);

        /**
         * Sets the sort on this vertex. Fires {@link #PROP_SORT}
         *
         * @param sort
         */
        public void setSort(SortDirective sort, DFEnvironmentRW env);

        /**
         * See {@link #PROP_SORT}
         *
         * @return
         */
        public SortDirective getSort();

        /**
         * Sets selection. Fires {@link #PROP_SELECTION}
         *
         * @param selection
         */
        public void setSelection(SelectionDescription selection, DFEnvironmentRO env);

        /**
         * Returns the current selection.
         *
         * @return
         */
        public SelectionDescription getSelection();

        /**
         * Gets data of the row.
         *
         * @param ids
         * @return not null, but can be empty.
         */
        @Deprecated
        public Map<Comparable<?>, Map<String, Object>> getData(List<? extends Comparable<?>> ids, DFEnvironmentRO env);

        /**
         * Gets data of the specified fields for the specified rows.
         *
         * @param ids
         * @param fields specify fields, whose values should be loaded.
         * @param env
         * @return
         */
        public Map<Comparable<?>, Map<String, Object>> getData(List<? extends Comparable<?>> ids, Set<? extends DFField> fields, DFEnvironmentRO env);

        /**
         * Works like getData, but the values come back wrapped, not as raw field values.
         */
        public Map<Comparable<?>, Map<String, Object>> getWrappedData(List<? extends Comparable<?>> ids, DFEnvironmentRO env);

        /**
         * Use {@link org.openide.util.WeakListeners} if your listener must be GCed.
         *
         * @param l
         */
        public void addPropertyChangeListener(PropertyChangeListener l);

        public void removePropertyChangeListener(PropertyChangeListener l);
    }

    /**
     * Fired, when the working query changes.
     */
    public static final String PROP_WORKING_QUERY = "workingQuery";

    /**
     * Fired, when the last query gets executed
     */
    public static final String PROP_LAST_EXECUTED_QUERY = "lastExecutedQuery";
    public static final String PROP_QUERY_IS_RUNNING = "queryIsRunning";

    public static final String PROP_SEARCH_DOMAIN = "searchDomain";

    public DFDataTree getDataTree();

    /**
     * Set the working query. This query can be changed without effecting the data returned from the datasource, but the next call to
     * {@link #getWorkingQuery()} returns the changes.
     *
     * @param query
     */
    public void setWorkingQuery(DFTermExpression query, DFEnvironmentRW env);

    /**
     * Returns the query that is to be executed on the data when {@link #applyWorkingQuery(com.im.commons.progress.DFEnvironmentRW) } is called.
     *
     * @return the working query
     */
    public DFTermExpression getWorkingQuery();

    /**
     * Executes the query from {@link #getWorkingQuery() }
     *
     * @param env
     */
    public void applyWorkingQuery(DFEnvironmentRW env);

    /**
     * Set the working query and execute the data retrieval on this query.
     *
     * @param query
     * @param env
     */
    public void applyQuery(DFTermExpression query, DFEnvironmentRW env);

    /**
     * Returns the query which was last executed.
     *
     * @return
     */
    public DFTermExpression getLastExecutedQuery();

    /**
     * Applies the specified list of IDs as the list view ID list.
     * @param list
     * @param env
     * @throws UnsupportedOperationException if the {@link #getDataTree()} is not a list view
     */
    public void applyList(final List<? extends Comparable<?>> list, DFEnvironmentRW env);

    /**
     * Refreshes data on this dataTree
     *
     * @param env
     */
    public void reload(DFEnvironmentRW env);

    /**
     * Changing the domain fires PROP_SEARCH_DOMAIN to listeners.
     */
    public void setSearchDomain(DFSearchDomain domain, DFEnvironmentRW env);

    /**
     * Sets the filter mode for query results. If on, the incoming results are filtered by the multi-column search interface, if off, no filtering is made.
     *
     * @param filter
     * @deprecated not functional at the moment
     */
    @Deprecated
    public void enableFilterSearchResults(boolean filter, DFEnvironmentRW env);

    /***
     *
     * @return
     * @deprecated not functional at the moment
     */
    @Deprecated
    public boolean isFilterSearchResults();

    /**
     * @return
     * @deprecated not functional
     */
    @Deprecated
    public boolean isLoadAllChildRows();

    /**
     * @param load
     * @param env
     * @deprecated not functional at the moment
     */
    @Deprecated
    public void setLoadAllChildRows(boolean load, DFEnvironmentRW env);

    public DFSearchDomain getSearchDomain();

    /**
     * Usable for locking the underlying {@link DFSchemaDataProvider}.
     *
     * @return
     */
    public DFLockable getLockable();

    public boolean isQueryRunning();

    public boolean isQueryCancelRequested();

    /**
     * Cancels running query.
     */
    public void requestStopQuery();

    public VertexState getVertexState(DFDataTree.Vertex vertex);

    public VertexState getRootVertexState();

    /**
     * Only {@link #PROP_WORKING_QUERY}, {@link #PROP_LAST_EXECUTED_QUERY}, {@link #PROP_SEARCH_DOMAIN} are used.
     *
     * @param l
     */
    public void addPropertyChangeListener(PropertyChangeListener l);

    public void removePropertyChangeListener(PropertyChangeListener l);

    /**
     * Creates a non-attached copy of the current result set.
     *
     * @return Non-attached copy
     */
    public DFResultSet createCopy();

    /**
     * Ensures, the result set has data actually loaded.
     *
     * @param env
     */
    public void ensureLoaded(DFEnvironmentRO env);
    
    

    /**
     * Marks the vertex state so that isLoadIds returns true for it afterwards.
     */
    public void setLoadIds(DFResultSet.VertexState vertexState);

    /**
     * 
     * @param vertexState
     * @return true if setLoadIds() was called before using the same VertexState.
     */
	public boolean isLoadIds(VertexState vertexState);

}
