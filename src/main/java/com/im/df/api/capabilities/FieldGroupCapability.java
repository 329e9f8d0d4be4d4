package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;

import java.util.List;

/**
 * Marker capability; implementations supply group identifiers whose list order alone fixes how
 * field groups are ordered.
 */
public
interface FieldGroupCapability
extends DFCapability
{
    /**
     * Get an ordered list of field groups.
     * <ul>
     * <li>all groups in the list have unique non-null identifiers.
     * <li>group identifiers should be Comparable.
     * <li>the order of the returned list determines the group order.
     * </ul>
     * 
     * @return a list of group identifiers.
     */
    List<Comparable<?>>
    getGroups ();
}
