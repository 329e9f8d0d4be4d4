/*
 * Marker capability with no members, extended by the user, role and password services.
 */
package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;

public
interface SchemaServiceCapability
extends DFCapability
{ 
}
