package com.im.df.api.dml.calculated;

import javax.script.ScriptException;

/**
 * Receives a calculated value, or the script failure raised while computing it.
 */
public interface CalculatedValueProcessor<VALUE> {
    //~ Methods ----------------------------------------------------------------------------------------------------------------------------

    /** Takes the wrapped value and do a processing defined by it. */
    void setValue (VALUE value);

    /** Tells whether the value is really needed to be calculated. */
    boolean isNeeded ();

    /**
     * Receives the failure raised while computing the value.
     */
    void setException (ScriptException ex);
}
