/*
 * Receives notice that the schema has changed, together with an InvocationDescription of the
 * change and a writable DFEnvironmentRW.
 */
package com.im.df.api.capabilities;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFCapability;
import com.im.ijcs.api.ddl.dto.InvocationDescription;

public
interface SchemaRefreshCapability
extends DFCapability
{
    public 
    void
    schemaChanged (
        InvocationDescription model,
        DFEnvironmentRW env
        );
}
