package com.im.commons.db.ddl;

/**
 * A database-independent column type.
 */
public interface GenericColumnType {
}
