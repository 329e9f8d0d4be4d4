package com.im.df.api.capabilities;

/**
 * For fields that holds calculated value...
 * 
 * 
 */
public interface DFFieldCalculatedCapability extends DFFieldCalcCapability {
    /**
     * Reports the data type of the calculated value.
     */
    DFFieldDataTypeCapability getTypeCapability();
}
