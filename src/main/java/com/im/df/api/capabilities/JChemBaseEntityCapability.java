/*
 * Marker that adds no members to JChemEntityCapability, so it only tags the type.
 */
package com.im.df.api.capabilities;

public
interface JChemBaseEntityCapability
extends JChemEntityCapability
{
}
