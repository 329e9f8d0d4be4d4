/*
 * Declares the callbacks a view data consumer receives: changes to selection, id lists, sort
 * directive and query-running state, plus hooks around a view data request that is prepared,
 * answered with entity data and finished.
 */
package com.im.df.api.support;

import com.chemaxon.ijc.commons.datarequest.api.EntityDataResponse;
import com.chemaxon.ijc.commons.datarequest.api.RelationalDataRequest;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.dml.DFResultSet;

import java.util.Collection;
import java.util.List;

public interface ViewDataConsumer {
    
    public boolean selectionChanged(DFResultSet.VertexState prevState, SelectionDescription prevSelection, SelectionDescription newSelection);
    
    public void startingViewDataRequest();
    
    public boolean prepareRequest(RelationalDataRequest request); 
    
    public void updateData(EntityDataResponse response);
    
    public void viewDataRequestFinished();
 
    public Collection<DFDataTree.Vertex> getVertices();
    
    public void idsChanged(DFResultSet.VertexState prevState, List<? extends Comparable<?>> prevIds, List<? extends Comparable<?>> newIds);
    
    public void setQueryIsRunning(boolean queryIsRunning);
    
    /**
     * SortDirective values are immutable and compare equal by their items and null position, so
     * old and new can be compared with equals.
     */
    public void sortDirectiveChanged(DFResultSet.VertexState prevState, SortDirective prevSortDirective, SortDirective newSortDirective);
    
}
