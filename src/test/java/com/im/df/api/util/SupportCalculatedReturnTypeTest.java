/*
 * Checks each CalculatedReturnType constant for the Java class its values take, the kind of data
 * type capability it returns and its display name.
 */
package com.im.df.api.util;

import static org.junit.jupiter.api.Assertions.*;

import com.im.df.api.capabilities.DFFieldBooleanCapability;
import com.im.df.api.capabilities.DFFieldFloatCapability;
import com.im.df.api.capabilities.DFFieldIntegerCapability;
import com.im.df.api.capabilities.DFFieldTextCapability;

import org.junit.jupiter.api.Test;

class SupportCalculatedReturnTypeTest {

    @Test
    void e11_calculatedReturnTypes() {
        // The expected class follows the SINGLE_PRECISION flag, Float when it is true and Double
        // otherwise, so the check holds under either setting.
        assertEquals(DFFieldFloatCapability.SINGLE_PRECISION ? Float.class : Double.class, CalculatedReturnType.DECIMAL.getFieldClass());
        assertInstanceOf(DFFieldFloatCapability.class, CalculatedReturnType.DECIMAL.getDataTypeCapability());
        assertEquals("Decimal number", CalculatedReturnType.DECIMAL.toString());
        assertEquals(Integer.class, CalculatedReturnType.INTEGER.getFieldClass());
        assertInstanceOf(DFFieldIntegerCapability.class, CalculatedReturnType.INTEGER.getDataTypeCapability());
        assertEquals("Integer number", CalculatedReturnType.INTEGER.toString());
        assertEquals(String.class, CalculatedReturnType.TEXT.getFieldClass());
        assertInstanceOf(DFFieldTextCapability.class, CalculatedReturnType.TEXT.getDataTypeCapability());
        // TEXT is checked through its capability's data type name instead of its own toString.
        assertEquals("Text", CalculatedReturnType.TEXT.getDataTypeCapability().getDataTypeName());
        assertEquals(Boolean.class, CalculatedReturnType.BOOLEAN.getFieldClass());
        assertInstanceOf(DFFieldBooleanCapability.class, CalculatedReturnType.BOOLEAN.getDataTypeCapability());
        assertEquals("Boolean", CalculatedReturnType.BOOLEAN.toString());
    }
}
