package com.im.df.api.ddl;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.capabilities.JChemEntityCapability;
import com.im.df.api.capabilities.SqlEntityCapability;
import com.im.df.api.capabilities.StructureEntityCapability;
import com.im.df.api.capabilities.VirtualEntityCapability;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeOptions;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.util.DIFUtilities;

import java.util.Collection;
import java.util.List;

/**
 * Helper Data Form Entity utilities
 */
public final class DFEntities {

    private DFEntities() {
    }

    /**
     * Checks if entity is structure entity.
     */
    public static boolean isStructureEntity(DFEntity entity) {
        return DIFUtilities.findCapability(entity, StructureEntityCapability.class) != null;
    }

    /**
     * Checks if entity is JChem entity.
     */
    public static boolean isJChemEntity(DFEntity entity) {
        return DIFUtilities.findCapability(entity, JChemEntityCapability.class) != null;
    }

    /**
     * Checks if entity is Markush JChem entity.
     */
    public static boolean isMarkushJChemEntity(DFEntity entity) {
        StructureEntityCapability structCap = DIFUtilities.findCapability(entity, StructureEntityCapability.class);
        // table type 3 denotes Markush structures
        return structCap != null && 3 == structCap.getJchemTableType();
    }

    /**
     * Checks if entity is a virtual one.
     */
    public static boolean isVirtual(DFEntity entity) {
        return DIFUtilities.findCapability(entity, VirtualEntityCapability.class) != null;
    }

    /**
     * Checks if entity supports queries, that is, whether any of its fields is
     * queryable.
     */
    public static boolean isQueryable(DFEntity entity) {
        List<DFField> fields = entity.getFields().getItems();
        // An entity without fields is not queryable.
        return fields.stream().anyMatch(field -> field.isQueryable());
    }

    /**
     * Creates a new JChem entity.
     *
     * @param schema schema to be used
     * @param entityName new entity name
     */
    public static DFEntity createJChemEntity(DFSchema schema, String entityName, DFEnvironmentRW env) {
        // Uses JChem table type 0.
        return createJChemEntity(schema, entityName, 0, env);
    }

    /**
     * Creates a new JChem entity.
     *
     * @param schema schema to be used
     * @param entityName new entity name
     * @param jchemTableType JChem table type of the new entity
     */
    public static DFEntity createJChemEntity(DFSchema schema, String entityName, int jchemTableType, DFEnvironmentRW env) {
        // JChem lookup requires JChemEntityCapability and excludes nothing.
        DFNewType<DFEntity> nt = findEntityNewTypes(schema, false, false, DFNewTypeWellKnownOptions.NewJChemBaseEntity.class);
        DFNewTypeWellKnownOptions.NewJChemBaseEntity nto = (DFNewTypeWellKnownOptions.NewJChemBaseEntity) nt.getOptions();
        nto.setNewDFItemNameSafe(entityName);
        nto.setJchemTableType(jchemTableType);

        // The options are validated only after the name and table type are set, so those values
        // take part in the check.
        if (!nto.isValid()) {
            throw new IllegalStateException("New type is not valid: " + nto.getErrorMessage());
        }

        Collection<DFEntity> items = nt.create(env);
        // Only the first created entity is returned.
        return items.iterator().next();
    }

    /**
     * Creates a new standard (non JChem) entity.
     *
     * @param schema schema to be used
     * @param entityName new entity name
     */
    public static DFEntity createStandardEntity(DFSchema schema, String entityName, DFEnvironmentRW env) {
        // A standard entity needs DBEntityCapability, and types that also offer structure or SQL
        // capability are excluded.
        DFNewType<DFEntity> nt = findEntityNewTypes(schema, true, false, DFNewTypeWellKnownOptions.NewDBEntity.class);
        DFNewTypeWellKnownOptions.NewDBEntity nto = (DFNewTypeWellKnownOptions.NewDBEntity) nt.getOptions();
        nto.setNewDFItemNameSafe(entityName);

        if (!nto.isValid()) {
            throw new IllegalStateException("New type is not valid: " + nto.getErrorMessage());
        }

        Collection<DFEntity> items = nt.create(env);
        return items.iterator().next();
    }

    /**
     * The existing flag only changes the wording of error messages; it does not affect which type
     * is picked.
     */
    private static DFNewType<DFEntity> findEntityNewTypes(DFSchema schema, boolean stdEntity, boolean existing, Class<? extends DFNewTypeOptions> expectedNtoType) {
        Class<? extends DFCapability>[] required = stdEntity
                ? new Class[]{DBEntityCapability.class}
                : new Class[]{JChemEntityCapability.class};

        Class<? extends DFCapability>[] exclude = stdEntity
                ? new Class[]{StructureEntityCapability.class,
                    SqlEntityCapability.class}
                : new Class[]{};

        DFNewType<DFEntity> newType = DIFUtilities.findFirstAppropriateNewType(schema.getEntities().getNewTypes(),
                false,
                required,
                exclude);
        // When no type matches, the message reads, for example, "No new type for creating a new
        // jchem entity found."
        if (newType == null) {
            String type = debugTypeAsStr(stdEntity, existing);
            throw new UnsupportedOperationException("No new type for " + type + " found.");
        }

        // Subclasses of the expected options class are accepted. This check guarantees the
        // callers' casts of getOptions() succeed.
        if (!expectedNtoType.isAssignableFrom(newType.getOptions().getClass())) {
            String type = debugTypeAsStr(stdEntity, existing);
            throw new IllegalStateException("Unexpected NT options for " + type + ": " + newType.getOptions());
        }

        return newType;
    }

    /**
     * For example, (true, false) yields "creating a new standard entity" and (false, true) yields
     * "promoting jchem entity".
     */
    private static String debugTypeAsStr(boolean stdEntity, boolean existing) {
        StringBuilder buf = new StringBuilder();
        buf.append(existing ? "promoting " : "creating a new ");
        buf.append(stdEntity ? "standard" : "jchem");
        buf.append(" entity");
        return buf.toString();
    }
}
