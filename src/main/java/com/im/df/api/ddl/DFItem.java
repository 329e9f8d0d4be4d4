package com.im.df.api.ddl;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.support.PropertiesEditingConfigurable;

import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * DataFusion Metamodel Item.
 *
 * Objects of this type provide id, name, description, type and capabilities.
 * The capabilities define the selected behaviors of a DataFusion metamodel object.
 *
 *
 */
public interface DFItem extends PropertiesEditingConfigurable {

    /**
     * Property names. Each one matches the item getter of the same name: id, name, type, valid,
     * capabilities and description.
     */
    static final String PROP_ID = "id";
    
    static final String PROP_NAME = "name";

    static final String PROP_TYPE = "type";

    /**
     * Name of the property behind isValid().
     */
    static final String PROP_VALID = "valid";

    /**
     * Name of the property behind getCapabilities().
     */
    static final String PROP_CAPABILITIES = "capabilities";
    
    static final String PROP_DESCRIPTION = "description";
    
    /**
     * Get id of this item .
     * @return id, never <code>null</code>
     */
    public String getId();

    /**
     * Get name of this item.
     *
     * @return name, never <code>null</code>
     */
    public String getName();
    
    /**
     * Set name of this item.
     * @param newValue new value to set
     * @param env application context holder
     */

    public void setName(final String newValue, final DFEnvironmentRW env);
    
    /**
     * Get description of this item.
     *
     * @return description, never <code>null</code>
     */
    public String getDescription();
    
    /**
     * Counterpart of getDescription. The env parameter carries the application context, as it does
     * in setName.
     */
    public void setDescription(final String newValue, final DFEnvironmentRW env);
    
    /**
     * Get type of this item.
     *
     * @return type, never <code>null</code>
     */
    public String getType();
    
    /**
     * Get capabilities of this item.
     *
     * @return capabilities, never <code>null</code>, list never contains <code>null</code> items.
     */
    public List<DFCapability> getCapabilities();

    /**
     * Returns true if this item is valid.
     *
     * @return true if this item is valid
     */
    public boolean isValid();

    /**
     * Called when item is marked as invalid, a place to release resources if any.
     */
    public default void invalidate() { }
    
    /**
     * Add property change listener.
     *
     * @param listener to add
     */
    public void addPropertyChangeListener(final PropertyChangeListener listener);

    /**
     * Remove property change listener.
     *
     * @param listener to remove
     */
    public void removePropertyChangeListener(final PropertyChangeListener listener);

    /**
     * Get handle for this item.
     *
     * @return handle of this item
     */
    Handle<? extends DFItem> getHandle();

    /**
     * DFItem handle.
     */
    interface Handle<T extends DFItem> {
        
        /**
         * Get id of item identified by this handle.
         *
         * @return id of item identified by this handle.
         */
        Object getId();
        
        /**
         * Get instance identified by this handle.
         *
         * @return instance identified by this handle.
         */
        T getInstance();
        
    }

}
