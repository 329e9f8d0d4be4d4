/*
 * Marker with no members, combined with the cartridge capability in
 * JChemCartridgeStandardCapability.
 */
package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;

public
interface StandardEntityCapability
extends DFCapability 
{
}
