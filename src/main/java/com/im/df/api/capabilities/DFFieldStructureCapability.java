package com.im.df.api.capabilities;

/**
 * Declaration that shows that java value of associated datatype is actually and instance of DFStructure value.
 */
public interface DFFieldStructureCapability extends DFFieldDataTypeCapability {
    //intentionaly left blank
}
