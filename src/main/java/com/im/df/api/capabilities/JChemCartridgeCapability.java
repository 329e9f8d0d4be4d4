package com.im.df.api.capabilities;

import com.im.commons.progress.DFFeedback;

/**
 * Structure entity kept in a JChem cartridge index.
 */
public
interface JChemCartridgeCapability
extends StructureEntityCapability
{
	
    /**
     * Name of the cartridge index behind this entity.
     */
    String getCartridgeIndexName ();

    /**
     * Creates the Cartridge index, if necessary.
     * The default implementation does nothing.
     *
     * @param feedback progress feedback
     */
    default
    void createCartridgeIndex(DFFeedback feedback) {
     
    }
}
