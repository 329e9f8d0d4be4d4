package com.im.df.api.dml;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.support.DFRelationDataListener;
import com.im.df.api.support.SortDirective;

import java.util.List;
import java.util.Set;

public interface DFRelationDataProvider {


    /**
     * The lockable to be acquired.
     *
     * @return
     */
    public DFLockable getLockable();

    /**
     * Parent schema data provider
     *
     * @return
     */
    public DFSchemaDataProvider getSchemaDataProvider();

    /**
     * Returns the direction of the relation.
     *
     * @return direction of the relation
     */
    public DFRelationship.Direction getRelationshipDir();

    /**
     * Returns all related IDs for given ID for current relation.
     *
     * @param id
     * @return
     */
    public List<? extends Comparable<?>> getRelatedIds(Comparable<?> id, DFTermExpression subQuery, SortDirective sort);

    /**
     * @param id
     * @param links Linked IDs, do not retrieve IDs from complete set
     * @param env
     * @throws DFRelationDataException
     */
    public void addRelation(Comparable<?> id, Set<? extends Comparable<?>> links, DFEnvironmentRW env) throws
            DFRelationDataException;

    /**
     * Removes the relation between the given ID and the linked IDs.
     *
     * @param id
     * @param linkIds
     * @param env
     * @throws DFRelationDataException
     */
    public void removeRelation(Comparable<?> id, Set<? extends Comparable<?>> linkIds, DFEnvironmentRW env) throws
            DFRelationDataException;

    public void addDFRelationDataListener(DFRelationDataListener l);

    public void removeDFRelationDataListener(DFRelationDataListener l);
}
