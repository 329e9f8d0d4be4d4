package com.im.commons.db.dml;

/**
 * A join between database tables.
 */
public interface SQLJoin {
}
