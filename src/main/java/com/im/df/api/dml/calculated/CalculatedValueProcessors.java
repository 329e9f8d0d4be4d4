/*
 * Abstract service found through the default Lookup; putValue hands over a processor and a wrapped
 * value, returning a RequestProcessor task.
 */
package com.im.df.api.dml.calculated;

import org.openide.util.Lookup;
import org.openide.util.RequestProcessor;

public abstract class CalculatedValueProcessors {
    public abstract RequestProcessor.Task putValue(CalculatedValueProcessor<?> processor, DFWrappedValue value);

    public static CalculatedValueProcessors getDefault() {
        return Lookup.getDefault().lookup(CalculatedValueProcessors.class);
    }
}
