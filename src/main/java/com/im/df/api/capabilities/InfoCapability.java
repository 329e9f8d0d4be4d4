package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;

/**
 * Capability that supplies tooltip text.
 */
public
interface InfoCapability
extends DFCapability
{
    /** Returns caption for giving tooltip info */
    String getTooltip ();
}
