package com.im.df.api.support;

import java.util.EventListener;

/**
 * Listens on changes coming from data providers.
 * 
 */
public interface DFEntityDataListener extends EventListener{

     /**
     * Informs subscribers that rows has been added.
     * @param evt the event
     */
    void rowsAdded(DFEntityDataEvent evt);
    
    /**
     * Informs subscribers that rows has been updated.
     * @param evt the event
     */
    void rowsUpdated(DFEntityDataEvent evt);
    
    /**
     * Informs subscribers that rows has been deleted.
     * @param evt the event
     */
    void rowsDeleted(DFEntityDataEvent evt);

    
}
