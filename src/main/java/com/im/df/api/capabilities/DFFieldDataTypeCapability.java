package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;

/**
 * Does this field support some data type? Every field must have some data type
 * so this capability describes the common aspect of all data types - what is
 * the data type...
 */
public interface DFFieldDataTypeCapability extends DFCapability {
    
    /**
     * Static representation of the DataType.
     */
    public String getDataTypeName();
    
    
}
