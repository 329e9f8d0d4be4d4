/*
 * Empty interface with no supertype, so unlike the others it is not a DFCapability.
 */
package com.im.df.api.capabilities;

public 
interface VirtualRelationshipCapability
{
}
