package com.im.df.api.ddl;

import com.google.common.collect.Sets;
import com.im.df.api.util.DIFUtilities;

import java.util.List;
import java.util.Set;

import org.openide.util.NbBundle;

public final class DFSchemas {

	/**
	 * A schema counts as the sample project only if its id matches and all of these entity ids are
	 * present.
	 */
	private static final String SAMPLE_PRJ_SCHEMA_ID = "D64F1E7BCCFFBF60114519B055CD2708";

	private static final Set<String> SAMPLE_PRJ_ENTITY_IDS = Sets.newHashSet("D05D1931AC30DAC9DEEDB772E71BB5F6",
			"AE39A4AA6A593B9DCA16F370E56F3D28", "7A355E3A7666614BBD58B0BC5F81AEC4", "C15079B06FDA5FD35173EBD5E3BC9DB5");

	private DFSchemas() {
		// non-instantiable utility class
	}

	/**
	 * Resolves the owning schema by item kind; the first matching instanceof branch wins, and an
	 * unknown kind raises IllegalArgumentException.
	 */
	public static DFSchema find(DFItem item) {
		DFSchema schema = null;
		if (item instanceof DFSchema) {
			schema = (DFSchema) item;
		} else if (item instanceof DFField) {
			schema = ((DFField) item).getEntity().getSchema();
		} else if (item instanceof DFEntity) {
			schema = ((DFEntity) item).getSchema();
		} else if (item instanceof DFRelationship) {
			schema = ((DFRelationship) item).getForward().getSrcField().getEntity().getSchema();
		} else if (item instanceof DFDataTree) {
			schema = ((DFDataTree) item).getSchema();
		} else if (item instanceof DFList) {
			schema = ((DFList) item).getEntity().getSchema();
		} else if (item instanceof DFView) {
			schema = ((DFView) item).getDataTree().getSchema();
		} else if (item instanceof DFQuery) {
			schema = ((DFQuery) item).getDataTree().getSchema();
		} else if (item instanceof DFScript) {
			// A script parent may be the schema itself or another item that can report its schema.
			DFScriptParent scriptParent = ((DFScript) item).getParent();

			if (scriptParent instanceof DFSchema) {
				schema = (DFSchema) scriptParent;
			} else {
				schema = scriptParent.getSchema();
			}
		} else if (item instanceof DFExportTemplate) {
			schema = ((DFExportTemplate) item).getDataTree().getSchema();
		} else if (item instanceof DFPythonScript) {
			schema = ((DFPythonScript) item).getDataTree().getSchema();
		} else {
			throw new IllegalArgumentException(NbBundle.getMessage(DIFUtilities.class, "EXC_unknownItem",
					item.getClass()));
		}

		return schema;
	}

	/**
	 * Returns whether an instance passed corresponds to the sample project. The current check looks to an id of a schema and
	 * inclusion of particular entities in the schema of the argument.
	 * 
	 * @param schema
	 *            a schema to check
	 * 
	 * @return <code>true</code> iff the parameter corresponds to the sample project
	 */
	public static boolean isSampleProject(DFSchema schema) {
		// The id check comes first, so the entity list is fetched only for a matching schema.
		if (SAMPLE_PRJ_SCHEMA_ID.equals(schema.getId())) {
			List<String> entityIds = schema.getEntities().getAllItemIds();
			return (entityIds.containsAll(SAMPLE_PRJ_ENTITY_IDS));
		}
		return false;
	}
}
