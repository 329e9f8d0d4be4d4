package com.im.df.api.capabilities;

/**
 * Declaration that shows that java value of associated datatype is actually and instance of DFTextArray value.
 */
public interface DFFieldTextArrayCapability extends DFFieldDataTypeCapability {
    //intentionaly left blank
}
