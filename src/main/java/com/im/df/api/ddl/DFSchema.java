package com.im.df.api.ddl;

import com.im.commons.progress.DFLockable;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.dml.DFSchemaDataProvider;

/**
 * A representation of a project/schema.
 * <p>
 * The interface keeps the data model of a schema and allows finding its items by id.
 */
public interface DFSchema extends DFScriptParent {

	/**
	 * Property names for changes to the corresponding containers.
	 */
	String PROP_ENTITIES = "entities";
	String PROP_RELATIONSHIPS = "relationships";
	String PROP_DATA_TREES = "dataTrees";

	/** Gets an entities container */
	DFContainer<DFEntity> getEntities();

	/** Gets a relationships container */
	DFContainer<DFRelationship> getRelationships();

	/** Gets a data trees container */
	DFContainer<DFDataTree> getDataTrees();

	/** Gets a visibility restrictions container */
	DFContainer<DFVisibilityRestriction> getVisibilityRestrictions();

	/**
	 * Finds an item by its id.
	 * 
	 * @param id
	 * @param type
	 *            determines a kind of item to search.
	 * @return null iff an item not found
	 */
	<E extends DFItem> E findItemById(String id, Class<E> type);

	/**
	 * Gets a data provider corresponding to this schema data model.
	 * 
	 * @return a data provider corresponding to this schema data model.
	 */
	DFSchemaDataProvider getDataProvider();

	/**
	 * Gets a schema provider corresponding to this schema data model.
	 * 
	 * @return a schema provider corresponding to this schema data model.
	 */
	DFSchemaProvider getSchemaProvider();

	/**
	 * Lock source for schema-level changes; user items have separate lockables.
	 */
	DFLockable getLockable();

	DFLockable getUserLockable();

	/**
	 * Lockable for changes to the given user item.
	 */
	DFLockable getUserLockable(DFUserItem item);
}
