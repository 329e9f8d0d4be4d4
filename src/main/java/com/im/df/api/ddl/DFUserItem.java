package com.im.df.api.ddl;

/**
 * A base interface for a custom item stored in a schema
 */
public interface DFUserItem extends DFItem {
}
