package com.im.df.api.support;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFItem;

import java.util.Collection;
import java.util.List;

/**
 * Factory for one kind of new DFItem. Its options are filled in first, and then create() builds
 * the items.
 */
public interface DFNewType <E extends DFItem> {
    
    /**
     * @return the name of this newtype, e.g. Entity/Field/Relation ...
     */
    String getName();
    
    /**
     * @return supported capability types of newly created {@link DFItem}
     */
    List<Class> getCapabilityTypes();
    
    /**
     * Determines to what type of a container belongs, e.g. workspace/newTypes, view/newTypes ...
     */
    String getType();
    
    /**
     * @return {@code true} if it is just a not costly operation of adding existing item.
     */
    boolean isForAddingExistingItem();
    
    /**
     * @return DFNewTypeOptions of this DFNewType
     */
    DFNewTypeOptions getOptions();
    
    /**
     * @return {@code true} if only one DFItem can/will be created from passed {@link DFNewType}, otherwise false 
     */
    boolean isForCreatingSingleItem();
    
    /**
     * Creates a new {@link DFItem} if it contains something for creating it. 
     * @param cfg the environment owning newly created item
     * @return the created items
     */
    Collection<E> create (DFEnvironmentRW cfg);
}
