/*
 * Static helpers that turn a possibly wrapped calculated value into its plain value. Values that
 * are not DFWrappedValue pass through unchanged.
 */
package com.im.df.api.dml.calculated;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.script.ScriptException;

public final class DFWrappedValues {

    private static final Logger LOG = Logger.getLogger(DFWrappedValues.class.getName());

    private DFWrappedValues () {}

    //~ Methods ----------------------------------------------------------------------------------------------------------------------------

    /** Returns the given {@code value}, unwrapped if {@code unwrap} is set. */
    public static Object getValue (boolean unwrap, Object value) {
        // With unwrap false the value is returned as given, wrapper included.
        return unwrap ? getUnwrappedValue(value) : value;
    }

    public static Object getUnwrappedValue (Object value) {
        try {
            return (value instanceof DFWrappedValue) ? ((DFWrappedValue) value).getUnwrappedValue() : value;
        } catch (ScriptException ex) {
            // A script failure is logged at INFO and becomes null, so callers see it the same as a
            // null value.
            LOG.log(Level.INFO, ex.getMessage(), ex);
            return null;
        }
    }
}
