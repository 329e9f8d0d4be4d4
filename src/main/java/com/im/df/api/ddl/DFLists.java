package com.im.df.api.ddl;

import com.google.common.base.Preconditions;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;

import java.util.List;

public final class DFLists {

	private DFLists() {
		// non-instantiable utility class
	}

	/**
	 * Creates a <b>permanent stored list</b> with particular values (possibly empty).
	 * 
	 * @param listName
	 *            name of the new list
	 * @param field
	 *            (must be valid) field parent of the new list
	 * @param values
	 *            values of the new list
	 * @param env
	 */
	public static DFList createPermanentList(String listName, DFField field, List<?> values, DFEnvironmentRW env) {
		Preconditions.checkArgument(field.isValid(), "Cannot create a list for an invalid field");
		DFEntity entity = field.getEntity();
		Preconditions.checkArgument(field.getEntity().isValid(), "Cannot create a list in an invalid entity");

		List<DFNewType<DFList>> newTypes = entity.getLists().getNewTypes();
		DFNewType<DFList> listNT = null;

		// pick the first new type offering list options
		for (DFNewType<DFList> nt : newTypes) {
			if (nt.getOptions() instanceof DFNewTypeWellKnownOptions.NewList) {
				listNT = nt;
				break;
			}
		}

		// Fails with IllegalArgumentException when the entity offers no list-capable new type.
		Preconditions.checkArgument(listNT != null, "Unable to create a new list");
		DFNewTypeWellKnownOptions.NewList options = (DFNewTypeWellKnownOptions.NewList) listNT.getOptions();
		options.setField(field);
		options.setNewDFItemNameSafe(listName);
		options.setValues(values);

		// Only the first created item is returned, even if create yields more.
		return listNT.create(env).iterator().next();
	}
}
