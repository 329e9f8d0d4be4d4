package com.im.commons.db.ddl;

/**
 * Description of a database column.
 */
public interface DBColInfo {
}
