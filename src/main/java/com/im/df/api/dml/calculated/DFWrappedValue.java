package com.im.df.api.dml.calculated;

import javax.script.ScriptException;

/** Interface for value objects that wrap a calculated value. */
public interface DFWrappedValue {
    //~ Methods ----------------------------------------------------------------------------------------------------------------------------
    /** True when the calculated value is available. */
    boolean isValueReady ();

    /** Returns the calculated value. */
    Object getUnwrappedValue() throws ScriptException;
}
