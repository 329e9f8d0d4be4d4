package com.im.df.api.ddl;

import com.im.commons.progress.DFEnvironmentRW;

import java.util.List;

/**
 * List of values of a field.
 *
 */
public interface DFList extends DFUserItem {
    
    /**
     * Name of the property that holds this list's values, read by getValues and written by
     * setValues.
     */
    static final String PROP_VALUES = "values";
    
    /**
     * Get entity for this list.
     *
     * @return entity for this list, never <code>null</code>
     */
    public DFEntity getEntity();
    
    /**
     * Get field for this list.
     *
     * @return field for this list, never <code>null</code>
     */
    public DFField getField();
    
    /**
     * Get list of values.
     *
     * @return list of values
     */
    public List getValues();
    
    /**
     * Get size of this list
     *
     * @return size of this list
     */
    public int getSize();
    
    /**
     * Set list of values.
     *
     * @param newValues new values
     * @param env application context holder
     */
    public void setValues(final List newValues, final DFEnvironmentRW env);
    
    /**
     * @return handle of this list
     */
    @Override
    Handle<DFList> getHandle();
    
}
