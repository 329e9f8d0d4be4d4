package com.im.df.api.util;

import com.im.df.api.capabilities.DFFieldDataTypeCapability;
import com.im.df.api.capabilities.DFFieldFloatCapability;

/**
 * Lists the result types a calculated field can take, pairing each with its data type capability
 * and the Java class of its values. toString gives the localized type name from the capability
 * instead of the constant name.
 */
public enum CalculatedReturnType {
    
    /**
     * Decimal values are Float when DFFieldFloatCapability.SINGLE_PRECISION is set and Double
     * otherwise; the choice is fixed when the enum is loaded.
     */
    DECIMAL(new CalculatedCapabilities.FloatDataTypeCapability(), DFFieldFloatCapability.SINGLE_PRECISION? Float.class : Double.class), 
    INTEGER(new CalculatedCapabilities.IntegerDataTypeCapability(), Integer.class),
    TEXT(new CalculatedCapabilities.TextDataTypeCapability(), String.class), BOOLEAN(new CalculatedCapabilities.BooleanDataTypeCapability(), Boolean.class);
        
    private final Class<?> fieldClass;
    private final DFFieldDataTypeCapability typeCap;

    CalculatedReturnType(DFFieldDataTypeCapability typeCap, Class<?> fieldClass) {
        this.typeCap = typeCap;
        this.fieldClass = fieldClass;
    }
    
    public DFFieldDataTypeCapability getDataTypeCapability() {
        return typeCap;
    }
    
    @Override
    public String toString() {
        return typeCap.getDataTypeName();
    }

    public Class<?> getFieldClass() {
        return fieldClass;
    }        
}
