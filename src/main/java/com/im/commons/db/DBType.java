package com.im.commons.db;

/**
 * The kind of database a schema lives in.
 */
public interface DBType {
}
