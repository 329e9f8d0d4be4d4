/*
 * Declares read access to a shared component's sharing state: the sharing object, fetched with a
 * read-only environment, two visibility flags and the owner's name.
 */
package com.im.df.api.capabilities;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.sharing.DFSharing;
import com.im.df.api.ddl.DFCapability;

/**
 * Indicates that dfcomponent is shared between users
 */
public interface DFSharedObjectCapability extends DFCapability {
    
    /**
     * String keys naming the sharing and owner properties.
     */
    public static final String PROP_SHARING = "sharing"; //NOI18N
    public static final String PROP_OWNER = "owner"; //NOI18N

    public DFSharing getSharing(DFEnvironmentRO env);
    
    boolean isPrivateAndHidden();
    
    boolean isSharedForReading();

    String getOwner();
}
