package com.im.df.api.capabilities;

/**
 * Combines
 * {@link JChemCartridgeCapability}
 * and
 * {@link JChemBaseEntityCapability}.
 */
public
interface JChemCartridgeJChemBaseCapability
extends JChemCartridgeCapability, JChemBaseEntityCapability
{
}
