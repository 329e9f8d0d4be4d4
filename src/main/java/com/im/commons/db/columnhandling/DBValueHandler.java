package com.im.commons.db.columnhandling;

/**
 * Converts a field's values to and from its database columns.
 */
public interface DBValueHandler {
}
