package com.im.df.api.support;

/**
 * Interface to be used with data acceptors.
 */
public interface DFDataAcceptor extends DFDataConvertor{
    
    /**
     * Type identifier of the field this acceptor handles.
     */
    String getFieldType();
    
    String getDisplayName();
}
