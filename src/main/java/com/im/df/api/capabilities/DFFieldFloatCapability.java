package com.im.df.api.capabilities;

/**
 * Describes a field that holds some kind of float number.
 * 
 */
public interface DFFieldFloatCapability extends DFFieldDataTypeCapability {
    
    /**
     * Read once, when the class is initialised, from the system property
     * ijc.single.precision.decimals; it is false unless that property is "true".
     */
    public static final boolean SINGLE_PRECISION = Boolean.getBoolean("ijc.single.precision.decimals");
}
