package com.im.df.api.capabilities;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.sharing.DFSharing;

/**
 * Edit sharing and owner values
 */
public interface DFSharedObjectOwnerCapability extends DFSharedObjectCapability {
    
    /**
     * Both mutators take a read-write environment for the change.
     */
    void setSharing(DFSharing sharing, DFEnvironmentRW env);
    
    void giveOwnershipTo(String user, DFEnvironmentRW env);
    
    /** Some private design items should not be used. **/
    boolean isValid();
    
}
