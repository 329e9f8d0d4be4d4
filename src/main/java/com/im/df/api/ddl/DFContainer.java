package com.im.df.api.ddl;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.support.DFNewType;

import java.util.List;

/**
 * Container of {@link DFItem}. In other words,
 * <code>DFContainer<X></code> defines container of X items (X extends
 * {@link DFItem}) and domain elements associated with them.
 *
 */
public interface DFContainer<E extends DFItem> {

    /**
     * Gets all new types supported by this container types.
     */
    public List<DFNewType<E>> getNewTypes();

    /**
     * Finds whether an item stored in this container can be deleted.
     */
    public boolean isDeleteAllowed(E item);

    /**
     * Removes associated element (if exists)
     */
    public void remove(E item, boolean cascade, DFEnvironmentRW env);

    /**
     * Gets IDs of all items stored in this container.
     */
    public List<String> getAllItemIds();

    /**
     * Finds item by ID.
     */
    public E findItemById(String itemId);

    /**
     * Finds item with given name (DFItem.getName()). If there is more items
     * with the same name, any of them is returned.
     */
    public E findItemByName(String name);

    /**
     * Gets all items stored in this container.
     */
    public List<E> getItems();

    /**
     * Set items order.
     */
    public void setItemsOrder(List<? extends E> itemOrder, DFEnvironmentRW env);
}
