package com.im.commons.db.ddl;

/**
 * Description of a database index.
 */
public interface DBIndexInfo {
}
