package com.im.df.api.support;

import com.im.df.api.ddl.DFField;

import java.util.Map;

/**
 * Implementations compute a value from the given field values.
 */
public interface Calculable {
    /** Returns the fields used as dynamic fields parameters */
    DFField[] getParams();

    Object getValue (Map<String,Object> values);
}
