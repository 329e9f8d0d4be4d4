package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;

import java.util.Date;

/**
 * <code>AuditInfoCapability</code> describes the <code>identity</code> of an
 * item (schema, table/entity, column/field,
 * more precisely, the <b>user</b> who created or
 * changed the setting
 * (entity/field) and at what <b>time</b> did it happen.
 *
 */
public interface AuditInfoCapability extends DFCapability {

    /**
     * Gets the time when this item was created.
     *
     * @return the time when this item was created.
     */
    Date getCreatedOn();

    /**
     * Gets the time when this item was changed for the last time.
     *
     * @return the time when this item was changed for the last time.
     */
    Date getChangedOn();

    /**
     * Gets a name of the user that created this item.
     * @return a name of the user that created this item. Note: never null,
     *         if audit info is empty ("" is returned).
     * @see #getChangedBy()
     */
    String getCreatedBy();

    /**
     * Returns a name of a user that changed this item last time.
     * @return a name of a user that changed this item last time.
     * Note: never null, if audit info is empty ("" is returned).
     * @see #getCreatedBy()
     */
    String getChangedBy();
}
