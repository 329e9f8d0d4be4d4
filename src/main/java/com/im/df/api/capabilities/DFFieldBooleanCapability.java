package com.im.df.api.capabilities;

/**
 * Describes a field that holds a boolean value.
 * 
 */
public interface DFFieldBooleanCapability extends DFFieldDataTypeCapability {

}
