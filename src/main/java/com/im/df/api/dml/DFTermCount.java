/*
 * Term that stands for the row count of the entity reached along a relationship path from the root
 * entity. create rejects a null or empty path, so toString can always read the last step. The term
 * adds no validation of its own and dispatches to visitCount.
 */
package com.im.df.api.dml;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFRelationship;

/**
 * Row count of the entity reached by a path from the root entity.
 */
public final class DFTermCount extends DFTerm {

    private final DFRelationship.Direction[] pathFromRoot;

    private DFTermCount(DFRelationship.Direction[] pathFromRoot) {
        this.pathFromRoot = pathFromRoot;
    }

    @Override
    public void accept(DFTermVisitor visitor) {
        visitor.visitCount(this);
    }

    /*package*/
    static DFTermCount create(DFRelationship.Direction[] pathFromRoot) {
        if (pathFromRoot == null || pathFromRoot.length == 0) {
            throw new IllegalArgumentException();
        }
        return new DFTermCount(pathFromRoot);
    }

    /*package*/
    @Override
    void validateImpl(DFDataTree dataTree, TermErrors errors) {
        super.validateImpl(dataTree, errors);
    }

    public DFRelationship.Direction[] getPathFromRoot() {
        return pathFromRoot;
    }

    @Override
    public String toString() {
        // The counted entity is the destination of the last path step; a path ending at a field of
        // entity X prints as "(SELECT count(*) FROM X)".
        return String.format("(SELECT count(*) FROM %s)", pathFromRoot[pathFromRoot.length - 1].getDestField().getEntity().getName());
    }
}
