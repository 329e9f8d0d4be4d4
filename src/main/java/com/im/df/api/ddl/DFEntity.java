package com.im.df.api.ddl;

/**
 * Data Entity. Entity contains meta-model -- defines data structure. Entity
 * itself does not contain any data.
 */
public interface DFEntity extends DFItem {

    public final static String PROP_FIELDS = "fields";
    public final static String PROP_LISTS = "lists";

    /**
     * Gets parent schema.
     */
    public DFSchema getSchema();

    /**
     * Gets entity fields/data columns.
     */
    public DFContainer<DFField> getFields();

    /**
     * Gets the primary key field. Returns null, if there is no such field.
     */
    public DFField getIdField();

    /**
     * Gets entity lists.
     */
    public DFContainer<DFList> getLists();

    /**
     * Narrows the handle type so callers get Handle<DFEntity> without casting.
     */
    @Override
    public Handle<DFEntity> getHandle();

}
