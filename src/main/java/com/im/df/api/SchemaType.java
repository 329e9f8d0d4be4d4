package com.im.df.api;

import org.openide.util.NbBundle;

/**
 * Type of the schema -- remote schema is a special schema that may be connected
 * to local bundle of schemas etc..
 */
public enum SchemaType {
    LOCAL(0, NbBundle.getMessage(SchemaType.class, "SchemaType.Local")),
    REMOTE(1, NbBundle.getMessage(SchemaType.class, "SchemaType.Remote"));
    
    /**
     * A fixed number that is independent of declaration order, so reordering the constants does
     * not change it.
     */
    private final int permanentIndex;
    
    /**
     * Resolved from the bundle once, when the enum class is initialised.
     */
    private final String displayName;

    SchemaType(int permanentIndex, String displayName) {
        this.permanentIndex = permanentIndex;
        this.displayName = displayName;
    }

    public int getPermanentIndex() {
        return permanentIndex;
    }

    public String getDisplayName() {
        return displayName;
    }

}
