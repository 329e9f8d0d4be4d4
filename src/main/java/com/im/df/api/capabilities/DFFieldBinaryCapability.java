package com.im.df.api.capabilities;

/**
 * Describes a field that holds binary data in it.
 */
public interface DFFieldBinaryCapability extends DFFieldDataTypeCapability {
    
}
