package com.im.df.api.ddl;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.im.commons.Callback;
import com.im.commons.db.ddl.DBDatabaseInfo.ColumnSQLType;
import com.im.commons.db.ddl.DBDatabaseInfo.NativeType;
import com.im.commons.db.ddl.GenericColumnType;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.capabilities.DFDataEditCapability;
import com.im.df.api.capabilities.DFFieldBinaryCapability;
import com.im.df.api.capabilities.DFFieldBooleanCapability;
import com.im.df.api.capabilities.DFFieldCalcCapability;
import com.im.df.api.capabilities.DFFieldCalculatedCapability;
import com.im.df.api.capabilities.DFFieldChemicalTermsCapability;
import com.im.df.api.capabilities.DFFieldDataTypeCapability;
import com.im.df.api.capabilities.DFFieldDateCapability;
import com.im.df.api.capabilities.DFFieldExtensionCapability;
import com.im.df.api.capabilities.DFFieldFloatCapability;
import com.im.df.api.capabilities.DFFieldIntegerCapability;
import com.im.df.api.capabilities.DFFieldStructureCapability;
import com.im.df.api.capabilities.DFFieldTextArrayCapability;
import com.im.df.api.capabilities.DFFieldTextCapability;
import com.im.df.api.capabilities.DFFieldURLCapability;
import com.im.df.api.ddl.DFDataTree.Edge;
import com.im.df.api.ddl.DFDataTree.Vertex;
import com.im.df.api.ddl.DFField.Required;
import com.im.df.api.ddl.DFRelationship.Direction;
import com.im.df.api.ddl.DFRelationship.Type;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.dml.DFResultSet.VertexState;
import com.im.df.api.support.CalcTemplate;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions.DBColumnInfo;
import com.im.df.api.support.DFNewTypeWellKnownOptions.NewCTField;
import com.im.df.api.support.DFNewTypeWellKnownOptions.NewDBField;
import com.im.df.api.support.DFNewTypeWellKnownOptions.NewDynamicURLField;
import com.im.df.api.support.DFNewTypeWellKnownOptions.NewMimeTypeField;
import com.im.df.api.util.DIFUtilities;
import com.im.ijcs.api.DFConfiguration;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.im.commons.db.ddl.DBDatabaseInfo.ColumnSQLType.BLOB;
import static com.im.commons.db.ddl.DBDatabaseInfo.ColumnSQLType.CLOB;
import static com.im.commons.db.ddl.DBDatabaseInfo.ColumnSQLType.IMAGE;
import static com.im.commons.db.ddl.DBDatabaseInfo.ColumnSQLType.TEXT;

/**
 * Field utilities.
 *
 *
 */
public final class DFFields {

    /**
     * Upper bound for the size of a static URL field's column. createStaticURLField rejects any
     * larger size with IllegalArgumentException.
     */
    private static final int MAXIMUM_URL_LENGTH = 2048;
    
    /**
     * isSortable reports false for a field if any of its columns has one of these types. TEXT and
     * IMAGE are not listed, so columns of those types still count as sortable.
     */
    private static final List<ColumnSQLType> NOT_SORTABLE_COLUMN_TYPES =
            ImmutableList.of(ColumnSQLType.CLOB, ColumnSQLType.BLOB);
    
    private DFFields() {
    }
    
    
    /**
     * Compares by reference, not equals, so a different instance standing for the ID field returns
     * false.
     */
    public static boolean isID(final DFField field) {
        return field.getEntity().getIdField() == field;
    }
    
    
    @Deprecated
    public static List<String> toNames(final List<? extends DFField> fields) {
        return ImmutableList.copyOf(Iterables.transform(fields, DFItems.Functions.toNames()));
    }

    public static List<? extends DFField> getGroupFields(final DFEntity entity) {
        return getGroupFields(entity.getFields().getItems());
    }
    
    /**
     * Collects integer fields first, then text fields, then boolean fields, each group in input
     * order. The linked set drops a field that has several of these capabilities and keeps it at
     * its first position. The result is a new mutable list.
     */
    public static List<? extends DFField> getGroupFields(final List<? extends DFField> fields) {
        final Collection<Class<? extends DFFieldDataTypeCapability>> caps =
            Lists.<Class<? extends DFFieldDataTypeCapability>>newArrayList(
                    DFFieldIntegerCapability.class,DFFieldTextCapability.class,DFFieldBooleanCapability.class);
        final Set<DFField> result = Sets.newLinkedHashSet();
        for (final Class<? extends DFFieldDataTypeCapability> clazz : caps) {
            result.addAll(DFItems.findItemsWithCapability(fields, clazz));
        }
        return Lists.newArrayList(result);
    }

    @Deprecated
    public static List<? extends DFField> getCategoryFields(final DFEntity entity) {
        return getGroupFields(entity);
    }
    
    @Deprecated
    public static List<? extends DFField> getCategoryFields(final List<? extends DFField> fields) {
        return getGroupFields(fields);
    }
    
    /**
     * -1 for size and scale and a null SQL type keep the defaults of the chosen column type.
     */
    public static DFField createIntegerField(final DFEntity entity, final String fieldName, final String columnName, final DFEnvironmentRW env) {
        return createField(entity, fieldName, columnName, DFFieldIntegerCapability.class,-1,-1,null,null, env);
    }

    public static DFField createBooleanField(final DFEntity entity, final String fieldName, final String columnName, final DFEnvironmentRW env) {
        return createField(entity, fieldName, columnName, DFFieldBooleanCapability.class,-1,-1,null,null, env);
    }
    
    /**
     * Picks the first new type that offers both a DB field and the requested capability, then
     * configures its options. The SQL type is set before size and scale because it replaces the
     * whole native type definition, which would discard an earlier resize. The options must be a
     * NewDBField, or the cast fails with ClassCastException.
     */
    private static DFField createField(final DFEntity entity, final String fieldName, final String columnName, final Class<? extends DFCapability> fieldTypeCapability, 
            final int size, final int scale, final ColumnSQLType sqlType, final Callback<NewDBField> optionsModifier, final DFEnvironmentRW env) {
        final DFNewType<DFField> nt = DIFUtilities.findFirstAppropriateNewType(entity.getFields().getNewTypes(), false, new Class[] { DBFieldCapability.class, fieldTypeCapability}, null);
        final NewDBField newFieldOptions = (NewDBField) nt.getOptions();
        newFieldOptions.setNewDFItemName(fieldName);
        newFieldOptions.setColumnBaseName(columnName);
        // TODO: check that user did not set columns count > 1 - then we throw exception, cause it should be single column operation
        final DBColumnInfo colInfo = newFieldOptions.getColumns()[0];
        if (sqlType != null) {
            updateColumnSQLType(colInfo, sqlType);
        }
        if (size != -1) {
            colInfo.setNativeTypeDefinition(colInfo.getNativeTypeDefinition().reSize(size));
        }
        if (scale != -1) {
            colInfo.setNativeTypeDefinition(colInfo.getNativeTypeDefinition().reScale(scale));
        }
        // Runs after name, type and size are set, so the modifier's changes take precedence.
        if (optionsModifier != null) {
            optionsModifier.apply(newFieldOptions);
        }
        // Only the first created item is returned, even if create yields several.
        return nt.create(env).iterator().next();
    
    }

    
    /**
     * Selects the first native type whose column type equals sqlType. If none matches, it throws
     * IllegalArgumentException and leaves the column's definition unchanged.
     */
    private static void updateColumnSQLType(DBColumnInfo colInfo, ColumnSQLType sqlType) {
        NativeType[] allTypes = colInfo.getAllNativeTypeDefinitions();
        for (int i = 0; i < allTypes.length; i++) {
            if (sqlType.equals(allTypes[i].getColumnType())) {
                colInfo.setNativeTypeDefinition(allTypes[i]);
                return;
            }
        }
        throw new IllegalArgumentException(Bundle.INVALID_NATIVE_TYPE(sqlType));
    }
    
    public static DFField createFloatField(final DFEntity entity, final String fieldName, final String columnName, final int size, final int scale, final DFEnvironmentRW env) {
        return createField(entity, fieldName, columnName, DFFieldFloatCapability.class,size,scale,null,null, env);
    }

    public static DFField createTextField(final DFEntity entity, final String fieldName, final String columnName, final int size, final DFEnvironmentRW env) {
        return tryCreateTextField(entity, fieldName, columnName, size, DFFieldTextCapability.class, env);
    }
    
    public static DFField createTextArrayField(final DFEntity entity, final String fieldName, final String columnName, final int size, final DFEnvironmentRW env) {
        return tryCreateTextField(entity, fieldName, columnName, size, DFFieldTextArrayCapability.class, env);
    }
    
    /**
     * Tries the default column type first (null), then CLOB, TEXT, BLOB and IMAGE, and returns the
     * first field that is created without a RuntimeException. If every attempt fails, the
     * exception from the last attempt (IMAGE) is rethrown. lastException is never null at that
     * point, because the list is non-empty and each pass either returns or assigns it.
     */
    private static DFField tryCreateTextField(final DFEntity entity, final String fieldName, final String columnName, final int size, final Class<? extends DFCapability> capability, final DFEnvironmentRW env) {
        final List<ColumnSQLType> dataTypes = Lists.newArrayList(null, CLOB, TEXT, BLOB,IMAGE);
        RuntimeException lastException = null;
        for (final ColumnSQLType dataType : dataTypes) {
            try {
                return  createField(entity, fieldName, columnName, capability, size, -1,dataType,null, env);
            } catch (RuntimeException ex) {
                lastException = ex;
            }
        }
       throw lastException;
    }

    public static DFField createDateField(final DFEntity entity, final String fieldName, final String columnName, final DFEnvironmentRW env) {
        return createField(entity, fieldName, columnName, DFFieldDateCapability.class,-1,-1,null,null, env);
    }
    
    public static DFField createDateField(final DFEntity entity, final String fieldName, final String columnName, final DFEnvironmentRW env, final ColumnSQLType sqlType) {
        return createField(entity, fieldName, columnName, DFFieldDateCapability.class,-1,-1,sqlType,null, env);
    }
    
    public static DFField createBinaryField(final DFEntity entity, final String fieldName, final String columnName, final DFEnvironmentRW env) {
        return createField(entity, fieldName, columnName, DFFieldBinaryCapability.class,-1,-1,null,null, env);
    }
    
    /**
     * Size must not exceed 2048. A size of -1, meaning the default, passes the check. The modifier
     * casts the options to NewMimeTypeField and runs after the size is applied.
     */
    public static DFField createStaticURLField(final DFEntity entity, final String fieldName, final String columnName, final int size, final String mimeType, final DFEnvironmentRW env) {
        checkArgument(size <= MAXIMUM_URL_LENGTH);
        final Callback<NewDBField> optModif = new Callback<NewDBField>() {

            @Override
            public void apply(NewDBField nto) {
                ((NewMimeTypeField)nto).setMimeType(mimeType);
            }
        };
        return createField(entity, fieldName, columnName, DFFieldURLCapability.class,size,-1, null,optModif, env);
    }
    
    /**
     * No column name is set here. The value comes from a calc template built from urlTemplate and
     * params, which is what isDynamicURL later detects through the calc capability.
     */
    public static DFField createDynamicURLField(final DFEntity entity, final String fieldName, final String mimeType, final String urlTemplate, final DFField[] params, final DFEnvironmentRW env) {
        final DFNewType<DFField> nt = DIFUtilities.findFirstAppropriateNewType(entity.getFields().getNewTypes(), false, new Class[] { DFFieldURLCapability.class}, new Class[] { DBFieldCapability.class});
        final NewDynamicURLField newFieldOptions = (NewDynamicURLField) nt.getOptions();
        newFieldOptions.setNewDFItemName(fieldName);
        newFieldOptions.setMimeType(mimeType);
        newFieldOptions.setCalcTemplate(CalcTemplate.create(urlTemplate, params));
        return nt.create(env).iterator().next();
    
    }
    
    /**
     * The column base name is the field name itself. Formula and generic type are set through the
     * Sync setters before the field is created.
     */
    public static DFField createChemTermsField(final DFEntity entity, final String fieldName, final GenericColumnType fieldType,
            final String formula, final DFEnvironmentRW env) {
        final DFNewType<DFField> nt = DIFUtilities.findFirstAppropriateNewType(entity.getFields().getNewTypes(), false,
                new Class[] { DFFieldChemicalTermsCapability.class}, new Class[] { });
        final NewCTField newFieldOptions = (NewCTField) nt.getOptions();
        newFieldOptions.setNewDFItemName(fieldName);
        newFieldOptions.setColumnBaseName(fieldName);
        newFieldOptions.setFormulaSync(formula);
        newFieldOptions.setGenericTypeSync(fieldType);

        return nt.create(env).iterator().next();
    }

    /**
     * Returns the first structure field in the entity's field order, or null if the entity has
     * none.
     */
    public static DFField findStructureField(final DFEntity entity) {
        for (DFField f : entity.getFields().getItems()) {
            if (isStructure(f)) {
                return f;
            }
        }
        
        return null;
    }
    
    /**
     * Checks if given field is "integer" type
     * @param field to check
     * @return <code>true</code> if given field is "integer" type, <code>false</code> otherwise.
     */
    public static boolean isInteger(final DFField field) {
        return isTypeOf(field, DFFieldIntegerCapability.class);
    }
    
    /**
     * Checks if given field is "float" type
     * @param field to check
     * @return <code>true</code> if given field is "float" type, <code>false</code> otherwise.
     */
    public static boolean isFloat(final DFField field) {
        return isTypeOf(field, DFFieldFloatCapability.class);
    }
    
    /**
     * Checks if given field is "text" type
     * @param field to check
     * @return <code>true</code> if given field is "text" type, <code>false</code> otherwise.
     */
    public static boolean isText(final DFField field) {
        return isTypeOf(field, DFFieldTextCapability.class);
    }
    
    /**
     * Checks if given field is "boolean" type
     * @param field to check
     * @return <code>true</code> if given field is "boolean" type, <code>false</code> otherwise.
     */
    public static boolean isBoolean(final DFField field) {
        return isTypeOf(field, DFFieldBooleanCapability.class);
    }
    
    /**
     * Checks if given field is "date" type
     * @param field to check
     * @return <code>true</code> if given field is "date" type, <code>false</code> otherwise.
     */
    public static boolean isDate(final DFField field) {
        return isTypeOf(field, DFFieldDateCapability.class);
    }
    
    /**
     * Checks if given field is a date field holding date and time.
     * Always <code>false</code> in Connect backend mode.
     */
    public static boolean isDateTime(final DFField field) {
        // In Connect backend mode this returns false before the field is inspected, even for a
        // null field.
        if (DFConfiguration.isConnectBackendMode()) {
            return false;
        } else {
            boolean supports = false;
            if (field != null) {
                DFFieldDateCapability dateCap = DIFUtilities.findCapability(field, DFFieldDateCapability.class);
                if (dateCap != null) {
                    if (dateCap.isDateTime()) {
                        supports = true;
                    }
                }
            }
            return supports;
            
        }
    }
    
    /**
     * Checks if given field is "structure" type
     * @param field to check
     * @return <code>true</code> if given field is "structure" type, <code>false</code> otherwise.
     */
    public static boolean isStructure(final DFField field) {
        return isTypeOf(field, DFFieldStructureCapability.class);
    }
    
    /**
     * Checks if given field is "binary" type
     * @param field to check
     * @return <code>true</code> if given field is "binary" type, <code>false</code> otherwise.
     */
    public static boolean isBinary(final DFField field) {
        return isTypeOf(field, DFFieldBinaryCapability.class);
    }

    /**
     * Checks if given field is "URL" type
     * @param field to check
     * @return <code>true</code> if given field is "URL" type, <code>false</code> otherwise.
     */
    public static boolean isURL(final DFField field) {
        return isTypeOf(field, DFFieldURLCapability.class);
    }

    /**
     * Checks if given field is "URL" type and is dynamically calculated (has template)
     * @param field to check
     * @return <code>true</code> if given field is a dynamic "URL" field, <code>false</code> otherwise.
     */
    public static boolean isDynamicURL(final DFField field) {
    	// For any URL field, exactly one of isDynamicURL and isStaticURL is true. The calc
    	// capability is what separates them.
    	return isTypeOf(field, DFFieldURLCapability.class) && isTypeOf(field, DFFieldCalcCapability.class);
    }

    /**
     * Checks if given field is "URL" type and is not dynamically calculated (no calc. template)
     * @param field to check
     * @return <code>true</code> if given field is a static "URL" field, <code>false</code> otherwise.
     */
    public static boolean isStaticURL(final DFField field) {
    	return isTypeOf(field, DFFieldURLCapability.class) && !isTypeOf(field, DFFieldCalcCapability.class);
    }
    
    /**
     * Checks if given field is a "calculated" field
     * @param field to check
     * @return <code>true</code> if given field is "calculated" type, <code>false</code> otherwise.
     */
    public static boolean isCalculated(final DFField field) {
        return isTypeOf(field, DFFieldCalculatedCapability.class);
    }
    
    public static boolean isExtension(final DFField field) {
        return isTypeOf(field, DFFieldExtensionCapability.class);
    }
    
    /**
     * Checks if given field is "chemical terms" type
     * @param field to check
     * @return <code>true</code> if given field is "chemical terms" type, <code>false</code> otherwise.
     */
    public static boolean isChemicalTerms(final DFField field) {
        return isTypeOf(field, DFFieldChemicalTermsCapability.class);
    }

    /**
     * Checks if given field is "standard" type, that is a database field
     * which is neither "calculated" nor "chemical terms".
     * 
     * @param field to check
     * @return <code>true</code> if given field is "standard" type, <code>false</code> otherwise.
     */
    public static boolean isStandard(final DFField field) {
        // A DB field that is also calculated or chemical terms is not standard.
        return isTypeOf(field, DBFieldCapability.class) && !isCalculated(field) && !isChemicalTerms(field);
    }

    /**
     * Checks if given field has given capability
     * @param field to check
     * @param capability to check
     * @return <code>true</code> if given field has given capability, <code>false</code> otherwise.
     */
    private static boolean isTypeOf(final DFField field, final Class<? extends DFCapability> capability) {
        // Every isXxx type check reduces to this lookup, so a field with several capabilities can
        // pass several checks at once.
        return DIFUtilities.findCapability(field, capability) != null;
    }
    
    /**
     * Checks if given field supports operations defined in {@link DBFieldCapability}.
     * @param field to check
     * @return true if field supports operations defined in {@link DBFieldCapability},
     *              false otherwise
     */
    public static boolean isDBField(final DFField field) {
        return isTypeOf(field, DBFieldCapability.class);
    }
    
    /**
     * Checks if given field can be used for sorting (ordering) operations.
     * @param field to check
     * @return true if field can be used in sorted operations, false otherwise
     */
    public static boolean isSortable(final DFField field) {
        // A field without DB capability, or with no columns, counts as sortable.
        DBFieldCapability dbFieldCapability = DIFUtilities.findCapability(field, DBFieldCapability.class);
        if (dbFieldCapability != null) {
            return !dbFieldCapability.getColumns().stream()
                               .anyMatch(dbColumn -> (NOT_SORTABLE_COLUMN_TYPES.contains(dbColumn.getColumnType())));
        } else {
            return true;
        }
    }

    /**
     * Given a list of fields, return all fields which have a dependency on any of these fields.
     *  Supported and identifiable dependency types include calculated fields.
     *  
     * @param fields to query for
     * @return set of dependent fields
     */
    public static Collection<? extends DFField> findDependentFields(final Collection<? extends DFField> fields) {
        // Only the schema of the first field is searched, so all given fields are expected to
        // share one schema. Only direct dependents through calc template parameters are found, not
        // transitive ones. An input field can appear in the result if it depends on another input
        // field. Empty input returns an immutable empty set, and otherwise the result is an
        // unordered HashSet.
        if (fields.isEmpty()) {
            return Collections.emptySet();
        }
        final Set<DFField> dependentFields = new HashSet<>(5);
        final DFSchema schema = DFSchemas.find(fields.iterator().next());
        for (final DFEntity e : schema.getEntities().getItems()) {
            for (final DFField field : e.getFields().getItems()) {
                DFFieldCalcCapability dffcc = DIFUtilities.findCapability(field, DFFieldCalcCapability.class);
                if (null != dffcc) {
                    for (DFField boundField : dffcc.getCalcTemplate().getParams()) {
                        if (fields.contains(boundField)) {
                            dependentFields.add(field);
                            // One matching parameter is enough to add the field, so the remaining
                            // parameters are skipped.
                            break;
                        }
                    }
                }
            }
        }
        return dependentFields;
    }
    
    /**
     * Returns true if value of a field could be edited: the entity data provider is not locked,
     * the field is not auto-filled and it is not part of a relationship.
     * 
     * @param field field to check
     * @return true if value of a field could be edited, false otherwise
     */
    public static boolean isEditableValue(final DFField field) {
        // The lock on the entity data provider is checked first and overrides everything else.
        // Unlike hasEditableValues, this also excludes relationship link fields and ignores
        // DFDataEditCapability.
        final DFEntityDataProvider edp = DFEntityDataProviders.find(field.getEntity());
        if (DIFUtilities.getLockable(edp).isLocked()) {
            return false;
        }

        final Required fieldReq = field.getRequired();
        return !fieldReq.equals(Required.AUTO) && !isRelationField(field);
    }
    
    /**
     * Returns true if field belongs to the relation link.
     * @param field field to check
     * @return true if field belongs to the relation link, false otherwise
     */
    public static boolean isRelationField(final DFField field) {
        // For each relationship using the entity, only the forward direction is examined. The
        // source field is compared when the source belongs to this entity, otherwise the
        // destination field. When both ends belong to the same entity, only the source is checked.
        // A null field returns false.
        if (field != null) {
            DFEntity entity = field.getEntity();
            final List<DFRelationship> relations = DIFUtilities.findUsagesInRelationships(entity);
            for (final DFRelationship r : relations) {
                Direction fwd = r.getForward();
                final boolean found;
                if (fwd.getSrcField().getEntity() == entity) {
                    found = fwd.getSrcField().equals(field);
                } else {
                    found = fwd.getDestField().equals(field);
                }
                
                if (found) {
                    return true;
                }
            }
        }
        return false;
    }
 
    //
    // Utilities for working with Vertex/VertexState
    //
    
    public static List<? extends DFField> forVertexState(final VertexState vertexState) {
        return forVertex(vertexState.getVertex(), false);
    }
    
    public static List<? extends DFField> forVertexState(final VertexState vertexState, final boolean recursive) {
        return forVertex(vertexState.getVertex(), recursive);
    }
    
    public static List<? extends DFField> forVertex(final Vertex vertex) {
        return forVertex(vertex, false);
    }
    
    
    /**
     * @return fields of the vertex entity. 
     *  If {@code recursive} parameter is set, fields of relational entities (if they are 1:1 or N:1 relation) 
     *  will be returned as well.
     */
    public static List<? extends DFField> forVertex(final Vertex vertex, final boolean recursive) {
        // When recursive, the vertex's own fields come first, then those of each MANY_TO_ONE or
        // ONE_TO_ONE destination, depth first in edge order. Fields of an entity reached by more
        // than one path appear more than once.
        checkNotNull(vertex, "Given vertex cannot be null");

        if (recursive) {
            final ImmutableList.Builder<DFField> result = ImmutableList.builder();
            result.addAll(vertex.getEntity().getFields().getItems());
            final List<Edge> edges = vertex.getEdges();
            for (final Edge edge : edges) {
                // only follow to-one relationships
                if ( edge.getRelationshipDir().getType() == Type.MANY_TO_ONE
                        || edge.getRelationshipDir().getType() == Type.ONE_TO_ONE) {

                    result.addAll(forVertex(edge.getDestination(), true));
                }
            }
            return result.build();
        } else {
            return vertex.getEntity().getFields().getItems();
        }
    }

    public static DFField getIDField(final VertexState vs) {
        return vs.getVertex().getEntity().getIdField();
    }
    
    
    /**
     * Check if user can edit values of the field: the field is not auto-filled,
     * its {@link DFDataEditCapability} (if any) allows updates and the entity data is editable.
     *
     * @param field to check
     * @return true if field values user can edit
     */
    public static boolean hasEditableValues(final DFField field) {
        // AUTO fields are rejected first, then a field-level edit capability that forbids UPDATE,
        // and only then the entity-level check.
        if (field.getRequired().equals(Required.AUTO)) {
            return false;
        }

        final DFDataEditCapability editCap = DIFUtilities.findCapability(field, DFDataEditCapability.class);
        if (editCap != null && !editCap.isOperationAllowed(DFDataEditCapability.Type.UPDATE)) {
            return false;
        }

        return DIFUtilities.isEntityDataEditable(field.getEntity(), DFDataEditCapability.Type.UPDATE);
    }


    /**
     * Entities are compared with equals. The VertexState variant reads the vertex again on every
     * apply.
     */
    public static final class Predicates {
        
        private Predicates() {
        }
        
        public static Predicate<DFField> belongTo(final VertexState vs) {
            return new Predicate<DFField>() {
                
                @Override
                public boolean apply(final DFField field) {
                    return vs.getVertex().getEntity().equals(field.getEntity());
                }
            };
        }
        
        public static Predicate<DFField> belongTo(final Vertex vertex) {
            return new Predicate<DFField>() {
                @Override
                public boolean apply(final DFField field) {
                    return vertex.getEntity().equals(field.getEntity());
                }
            };
        }
        
        public static Predicate<DFField> belongTo(final DFEntity ent) {
            return new Predicate<DFField>() {
                @Override
                public boolean apply(final DFField field) {
                    return field.getEntity().equals(ent);
                }
            };
        }
    }
}
