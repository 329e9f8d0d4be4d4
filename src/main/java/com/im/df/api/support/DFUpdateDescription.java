package com.im.df.api.support;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

/**
 * Class which specifies one or more rows(identified by their IDs) to be updated
 * with some arbitrary data.
 */
public final class DFUpdateDescription {

	private static final Logger LOG = Logger
			.getLogger(DFUpdateDescription.class.getName());

	private final DFEntity entity;
	/**
	 * Either the ALL_IDS sentinel, compared by identity, or an immutable copy holding at least one
	 * id.
	 */
	private final List<? extends Comparable<?>> rowIds;
	private final Map<String, Object> valuesToUpdate;

	// unique marker used to specify all ids
	private static final List<? extends Comparable<?>> ALL_IDS = new LinkedList<Comparable<?>>();

	/**
	 * Updates values on all rows in given entity.
	 */
	public static DFUpdateDescription createForAllIds(DFEntity entity,
			Map<String, Object> valuesToUpdate) {
		return new DFUpdateDescription(entity, ALL_IDS, valuesToUpdate);
	}

	/**
	 * @param rowId
	 *            the id of row which will be updated; cannot be null.
	 */
	public static DFUpdateDescription create(DFEntity entity,
			Comparable<?> rowId, Map<String, Object> valuesToUpdate) {
		// Needed because a singleton list of null would otherwise pass the non-empty check in the
		// constructor.
		Preconditions.checkNotNull(rowId, "rowId");
		return new DFUpdateDescription(entity, Collections.singletonList(rowId),
				valuesToUpdate);
	}

	/**
	 * @param rowIds
	 *            the list of row ids which will be updated; cannot be null or
	 *            empty.
	 */
	public static DFUpdateDescription create(DFEntity entity,
			List<? extends Comparable<?>> rowIds,
			Map<String, Object> valuesToUpdate) {
		return new DFUpdateDescription(entity, rowIds, valuesToUpdate);
	}

	private DFUpdateDescription(DFEntity entity,
			List<? extends Comparable<?>> rowIds,
			Map<String, Object> valuesToUpdate) {

		Preconditions
				.checkArgument(entity != null && entity.isValid(),
						"Null or invalid enity: %s", entity);
		// The sentinel is the only empty list accepted; a caller's own empty list fails even
		// though it equals ALL_IDS.
		Preconditions.checkArgument(rowIds != null
				&& (rowIds == ALL_IDS || !rowIds.isEmpty()),
				"Null or empty rowIds");
		Preconditions
				.checkArgument(valuesToUpdate != null && !valuesToUpdate.isEmpty(),
						"Null or empty valuesToUpdate");

		// Every key must name a valid field of this entity that is neither the id field nor
		// AUTO-required; the first bad key throws IllegalArgumentException.
		checkFieldToUpdate(entity, valuesToUpdate.keySet());
		this.entity = entity;
		// Both are copied, so later changes to the caller's list or map do not alter this
		// description; ImmutableList.copyOf also rejects null ids.
		this.rowIds = (ALL_IDS == rowIds) ? ALL_IDS : ImmutableList
				.copyOf(rowIds);
		this.valuesToUpdate = Collections.unmodifiableMap(
                new HashMap<String, Object>(valuesToUpdate));
	}

	private static void checkFieldToUpdate(DFEntity entity, Set<String> fieldIds) {
		DFContainer<DFField> fields = entity.getFields();

		for (String id : fieldIds) {
			DFField f = fields.findItemById(id);

			if (f == null) {
				throw new IllegalArgumentException(getMessage(
						"MSG_FieldDoesntExist", id, entity.getName()));
			}
			if (!f.isValid()) {
				throw new IllegalArgumentException(getMessage(
						"MSG_FieldIsInvalid", f.getName()));
			}
			if (f.getEntity() != entity) {
				throw new IllegalArgumentException(getMessage(
						"MSG_FieldFromIncorrectEntity", f.getName(),
						entity.getName()));
			}
			if (f == entity.getIdField()) {
				throw new IllegalArgumentException(
						getMessage("MSG_CantEditIdField"));
			}
            if (f.getRequired()==DFField.Required.AUTO) {
                throw new IllegalArgumentException(
						getMessage("MSG_FieldIsNotEditable", f.getName()));
            }
		}
	}

	public Map<String, Object> getValuesToUpdate() {
		return valuesToUpdate;
	}

	public DFEntity getEntity() {
		return entity;
	}

	/**
	 * Returns the list of row ids which will be updated. If the rows to update
	 * are unknown at creation time, this method returns null.
	 */
	public List<? extends Comparable<?>> getRowIds() {
		// Maps the sentinel to null so callers never receive the shared marker list.
		return rowIds == ALL_IDS ? null : rowIds;
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();

		buf.append("DFUpdateDescription[entity=");
		buf.append(entity.getName()).append(",row(s)=").append(rowIds).append('/');

		boolean notFirst = false;
		for (String fId : valuesToUpdate.keySet()) {
			if (notFirst) {
				buf.append(',');
			}
			// Relies on the constructor having checked that every key is a field of the entity.
			buf.append(entity.getFields().findItemById(fId).getName());
			buf.append('=').append(valuesToUpdate.get(fId));
			notFirst = true;
		}

		return buf.toString();
	}

	private static String getMessage(String key, Object... params) {
		return NbBundle.getMessage(DFUpdateDescription.class, key, params);
	}
}
