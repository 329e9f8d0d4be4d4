/*
 * Checks how DFWrappedValues resolves values. getValue unwraps a DFWrappedValue only when its flag
 * is true. Plain objects pass through unchanged. A ScriptException thrown while unwrapping makes
 * getUnwrappedValue return null instead of propagating.
 */
package com.im.df.api.dml.calculated;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import javax.script.ScriptException;
import org.junit.jupiter.api.Test;

class DataWrappedValuesTest {

    @Test
    void c13_wrappedValues() throws ScriptException {
        DFWrappedValue wrapped = mock(DFWrappedValue.class);
        when(wrapped.getUnwrappedValue()).thenReturn(42);
        assertEquals(42, DFWrappedValues.getValue(true, wrapped));
        assertSame(wrapped, DFWrappedValues.getValue(false, wrapped));
        assertEquals("plain", DFWrappedValues.getUnwrappedValue("plain"));

        DFWrappedValue failing = mock(DFWrappedValue.class);
        when(failing.getUnwrappedValue()).thenThrow(new ScriptException("bad script"));
        assertNull(DFWrappedValues.getUnwrappedValue(failing));
    }
}
