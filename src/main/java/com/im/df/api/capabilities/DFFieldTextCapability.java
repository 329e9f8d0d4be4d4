package com.im.df.api.capabilities;

/**
 * Text field capability.
 */
public interface DFFieldTextCapability extends DFFieldDataTypeCapability {
    //intentionaly left blank
}
