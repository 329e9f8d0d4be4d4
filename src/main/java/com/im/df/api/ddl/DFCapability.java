package com.im.df.api.ddl;

/**
 * Defines an object as DIF Data Model capability (marker interface).
 *
 * <pre>
 * Entity Capabilities are attached to {@link DFEntity Entity}.
 *
 * These capabilities provide meaning to the Entity; that is, what the data
 * structure represents.
 * </pre>
 *
 * @see DFEntity
 */
public interface DFCapability {

}
