package com.im.df.api.capabilities;

/**
 * Combines {@link JChemCartridgeCapability} and {@link StandardEntityCapability}.
 */
public
interface JChemCartridgeStandardCapability
extends JChemCartridgeCapability, StandardEntityCapability
{
}
