package com.im.df.api.support;

import com.im.df.api.ddl.DFField;

import java.util.Collections;
import java.util.List;

/**
 * Interface of search domains.
 * 
 */
public interface DFSearchDomain {

    /**
     * @return list of values of the field returned by the getField() 
     */
    public List getValues();
    /**
     * Value can be null. Informs what is the field that contains values returned
     * by the getValues method. 
     * If the method returns null then all searchable fields are used.
     * @return field
     */
    public DFField getField();
    
    /**
     * Shared default domain. It has no values and a null field, which means all searchable fields
     * are searched.
     */
    static DFSearchDomain DEFAULT = new DFSearchDomain() {
        @Override
        public List getValues() {return Collections.emptyList();}
        @Override
        public DFField getField() {return null;}
    };

}
