/*
 * Field capability for a database function field: its JDBC type, Java return class, and a Function
 * supplying select SQL and, when queryable, query SQL built from a term.
 */
package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;
import com.im.df.api.dml.DFTermExpression;

public interface DFFieldFunctionCapability extends DFCapability {
    
    String PROP_FUNCTION = "function";
    
    int getJdbcType();
    
    Class getReturnTypeClass();
    
    Function getFunction();

    public static interface Function {
    
        public String getSelectSQL();

        public boolean isQueryable();
        
        public String buidQuerySQL(DFTermExpression term);

    }

}
