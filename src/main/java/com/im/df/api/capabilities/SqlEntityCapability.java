/*
 * Marker extending DBEntityCapability without adding any members.
 */
package com.im.df.api.capabilities;

public
interface SqlEntityCapability
extends DBEntityCapability
{
}
