package com.im.df.api.support;

import com.im.df.api.ddl.DFSchema;

/**
 * Hooks that run per user session. Both have empty default bodies, so an implementation overrides
 * only what it needs.
 */
public interface DFSchemaInitHandler {

    /**
     * Called on connect to add entities, fields, forms... that are not defined in a database. 
     */
    default void onConnect(DFSchema schema, String userName) {

    }

    /**
     * Called on disconnect to remove entities, fields, forms... that have been added in the onConnect method
     */
    default void onDisconnect(DFSchema schema, String userName) {

    }
}
