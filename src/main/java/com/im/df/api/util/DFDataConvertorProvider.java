package com.im.df.api.util;

import com.im.df.api.capabilities.DFFieldDataTypeCapability;
import com.im.df.api.support.DFDataConvertor;

/**
 * Finds a {@linkplain DFDataConvertor} that fits a given data type.
 * 
 */
public interface DFDataConvertorProvider {
    
    /**
     * Finds a {@linkplain DFDataConvertor} that fits a given capability.
     * 
     * @param dftCapClass capability interface that DFDataConvertor has 
     *  to implement to be applicable in the given case.
     * @return DFDataConvertor or null, when no DataConvertor is found.
     */
    public DFDataConvertor findConvertorFor(Class<? extends DFFieldDataTypeCapability> dftCapClass);
}
