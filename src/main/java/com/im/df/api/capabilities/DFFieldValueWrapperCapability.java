package com.im.df.api.capabilities;

/**
 * Declaration that shows that java value of associated datatype is a wrapper value, i.e. it extends classes
 * DFWrapperStructure or DFWrapperTextArray
 */
public interface DFFieldValueWrapperCapability extends DFFieldDataTypeCapability {
}
