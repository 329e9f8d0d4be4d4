package com.im.df.api.capabilities;

/**
 * Describes fields that holds date in it.
 */
public interface DFFieldDateCapability extends DFFieldDataTypeCapability {
    
    /**
     * True when the field holds a time of day as well as a date.
     */
    public boolean isDateTime();
}
