package com.im.df.api.capabilities;

/**
 * Describes a field that holds some kind of integral number.
 * 
 * 
 */
public interface DFFieldIntegerCapability extends DFFieldDataTypeCapability {
}
