package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;

/**
 * It provides support for the item (or record) status active/obsoleted.
 */
public abstract class DFItemStatusCapability implements DFCapability {
    
    /**
     * When this returns false, the active/obsoleted status is not supported for the item.
     */
    public abstract boolean isEnabled();
}
