/*
 * Option contracts for every kind of item that DFNewType.create can build: entities, fields,
 * columns, relationships, data trees, views, lists, queries and scripts, whether new, mapped onto
 * existing database objects, or cloned from another user's item. Most extend DFNewTypeOptions, so
 * they carry isValid, an error message and property-change listener registration. The PROP_
 * strings name the properties behind their setters. SingleDFItem adds a name and description, the
 * entity and field branches add table, column and type details, and the Cloned variants join a new
 * name with a chosen source item.
 */
package com.im.df.api.support;

import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBForeignKeyInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.GenericColumnType;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.dml.DFInsertOptions;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.util.CalculatedReturnType;
import com.im.ijcs.api.ddl.dto.FieldInfo;
import com.im.ijcs.api.ddl.dto.ScriptXml;

import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface DFNewTypeWellKnownOptions {
    
    /**
     * Base for options that produce one named item; every entity, field, data tree, view, list,
     * query, script and relationship option inherits its name and description.
     */
    public static interface SingleDFItem extends DFNewTypeOptions {
        
        /**
         * The name of newly created DFItem/entity/field/query ...
         */
        public String getNewDFItemName ();
        public void setNewDFItemName (String newName);
        
        /**
         * Set and swallow any PropertyVetoException possibly thrown. Usefull for UIs.
         * @param newName 
         */
        public void setNewDFItemNameSafe (String newName);
        
        String getDescription();
        public void setDescription(String description);
        
        /**
         * Property-change names for the two settable properties above; subinterfaces declare
         * theirs next to the accessors they belong to.
         */
        public static final String PROP_NEW_DFITEM_NAME="newDFItemName";
        public static final String PROP_DESCRIPTION="description";
    }
    
    /**
     * Read-only identification of another user's item by owner, name and type; ClonedUserItem both
     * returns these and takes one back as the selection.
     */
    public static interface UserItemDescription {
        public String getOwnerUsername ();
        public String getName();
        public String getType();
    }
    
    /**
     * Adds the field a list item is bound to, the same pairing that NewList uses.
     */
    public static interface ListUserItemDescription extends UserItemDescription{
        public DFField getField();
    }
    
    /**
     * Choice of a source item to clone, in two steps: take a user from getAllUsers, list that
     * user's items with getItemDescriptionsFor, then store the chosen one with setItemDescription.
     */
    public static interface ClonedUserItem extends DFNewTypeOptions {
        
        /**
         * A helper for UIs - gets all users that accesibly have some of newly cloned items. 
         */
        public List<String> getAllUsers ();
        
        /**
         * A helper for UIs - gets descriptions of the items of the given user. 
         */
        public List<? extends UserItemDescription> getItemDescriptionsFor (String username);

        /**
         * Sets a user item description, the description consists of item name, type and owners name
         * @param itemDescription item description
         */
        void setItemDescription(UserItemDescription itemDescription) ;
        
        /**
         * Returns the of a user item description, the description consists of item name, type and owners name
         * @return UserItemDescription or null
         */
        UserItemDescription getItemDescription();

        public static final String PROP_ITEM_DESCRIPTION="itemDescription";
    }
    
    /**
     * Root of the entity branch; it adds nothing to name and description and serves as the common
     * type for all entity options.
     */
    public static interface EntityOptions extends SingleDFItem {
    }
    /**
     * Adds the schema-qualified table name, shared by both the new and the existing database
     * entity branches.
     */
    public static interface EntityDBOptions extends EntityOptions {
        public SchemaQualifiedName getTableName ();
        public void setTableName (SchemaQualifiedName tableName) ;
        public static final String PROP_TABLE_NAME="tableName";
    }
    public static interface NewDBEntity extends EntityDBOptions {
    }
    /**
     * Entity defined by an SQL statement; the id column is given by name, and its type by two
     * boolean setters, one for integer and one for string, with no getters declared.
     */
    public static interface NewSQLEntity extends NewDBEntity {
        void setSql(String sql);
        void setIdColumnName(String idColumn);
        void setIdColumnTypeInt(boolean idInt);
        void setIdColumnTypeStr(boolean idString);
    }
    public static interface NewStandardDBEntity extends NewDBEntity {
    }
    /**
     * New JChem structure table: counts, table type and its allowed values, stereo and duplicate
     * flags, property table and standardizer config together describe the table to create.
     */
    public static interface NewJChemBaseEntity extends NewDBEntity {
        public int getNumberOfInts ();
        /**
         * Each count setter declares IllegalArgumentException, which is unchecked, so UI code that
         * passes raw input on has to catch it itself.
         */
        public void setNumberOfInts (int numberOfInts) throws java.lang.IllegalArgumentException;
        public int getNumberOfOnes ();
        public void setNumberOfOnes (int numberOfOnes) throws java.lang.IllegalArgumentException;
        public int getNumberOfEdges ();
        public void setNumberOfEdges (int numberOfEdges) throws java.lang.IllegalArgumentException;
        
        /**
         * Returns the JChem table type.
         */
        public int getJchemTableType ();
        public void setJchemTableType (int jchemTableType);
        
        /**
         * The allowed table types form their own settable property, with a change name separate
         * from the chosen type.
         */
        public void setValidJchemTableTypes(int[] validJchemTableTypes);
        public int[] getValidJchemTableTypes();
        
        public boolean isAbsoluteStereo();
        public void setAbsoluteStereo(boolean absoluteStereo) ;
        
        public boolean isDuplicateFiltering();
        public void setDuplicateFiltering(boolean duplicateFiltering) ;
        
        public boolean isTautomerDuplicateChecking();
        public void setTautomerDuplicateChecking(boolean tautomerDuplicateChecking) ;
        
        public boolean isEmptyStructuresAllowed();
        public void setEmptyStructuresAllowed(boolean emptyStructuresAllowed) ;
        
        public SchemaQualifiedName getJChemPropertyTable ();
        public void setJChemPropertyTable (SchemaQualifiedName jChemPropertyTable) ;
        
        /**
         * Set standardizer config.
         * @param standardizerConfig
         */
        public void setStandardizerConfig(String standardizerConfig);
        public String  getStandardizerConfig();
        
        public static final String PROP_ABSOLUTE_STEREO="absoluteStereo";
        public static final String PROP_DUPLICATE_FILTERING="duplicateFiltering";
        public static final String PROP_TAUTOMER_DUPLICATE_CHECKING="tautomerDuplicateChecking";
        public static final String PROP_EMPTY_STRUCTURES_ALLOWED="emptyStructuresAllowed";
        /**
         * Has the same string value as ExistingJChemEntity.PROP_JCHEM_PROPERTY_TABLE, so a
         * property name alone cannot tell the two apart.
         */
        public static final String PROP_DOMAIN="domain";
        public static final String PROP_STANDARDIZER_CONFIG="standardizerConfig";
        public static final String PROP_JCHEM_TABLE_TYPE="jchemTableType";
        public static final String PROP_VALID_JCHEM_TABLE_TYPES="validJChemTableTypes";
        public static final String PROP_NUMBER_OF_INTS="numberOfInts";
        public static final String PROP_NUMBER_OF_ONES="numberOfOnes";
        public static final String PROP_NUMBER_OF_EDGES="numberOfEdges";
        
    }
    /**
     * Maps an entity onto a table that already exists: acceptsTable filters candidate tables, and
     * the id column is chosen by name from getAvailableIdColumns.
     */
    public static interface ExistingDBEntity extends EntityDBOptions {
        public boolean acceptsTable (DBTableInfo table) ;
        
        /**
         * Returns the column-options type declared in this interface, whereas
         * getAvailableIdColumns returns DBColInfo.
         */
        public DBColumnInfo getIdFieldColumnInfo();
        public String getIdFieldColumn();
        
        public void setIdFieldColumn(String colName);
        public Collection<DBColInfo> getAvailableIdColumns ();
        
        public static final String PROP_ID_FIELD_COLUMN="idFieldColumn";
    }
    /**
     * Existing JChem table: unlike NewJChemBaseEntity, the property table and tautomer checking
     * can only be read here, while duplicate filtering and empty structures can still be set.
     */
    public static interface ExistingJChemEntity extends ExistingDBEntity {
        public SchemaQualifiedName getJChemPropertyTable ();
        
        public boolean isDuplicateFiltering();
        public void setDuplicateFiltering(boolean duplicateFiltering) ;
        
        public boolean isTautomerDuplicateChecking();
        
        public boolean isEmptyStructuresAllowed();
        public void setEmptyStructuresAllowed(boolean emptyStructuresAllowed) ;
        
        public static final String PROP_DUPLICATE_FILTERING="duplicateFiltering";
        public static final String PROP_TAUTOMER_DUPLICATE_CHECKING="tautomerDuplicateChecking";
        public static final String PROP_EMPTY_STRUCTURES_ALLOWED="emptyStructuresAllowed";
        /**
         * Uses the shared "domain" string and not a name derived from the accessor.
         */
        public static final String PROP_JCHEM_PROPERTY_TABLE="domain";
    }

    /**
     * Declares no methods and extends nothing, so it can serve only as a type tag.
     */
    public static interface VirtualFieldOptions {
    }
    
    /**
     * Root of the field branch: besides name and description, every field option supplies a data
     * convertor and can build insert options.
     */
    public static interface FieldOptions extends SingleDFItem {
        public DFDataConvertor getConvertor ();
        public DFInsertOptions createInsertOptions();
    }
    /**
     * New physical field; getColumns gives one column-options object per database column, next to
     * a single base name set with setColumnBaseName.
     */
    public static interface NewDBField extends FieldOptions {
        public DBColumnInfo[] getColumns ();
        
        public void setColumnBaseName (String baseName);
        
        public DefaultValue getDefaultValue();
        public void setDefaultValue(DefaultValue defaultValue);
        
        /**
         * @deprecated 
         * @return whether is the field value disctinct for all items. 
         */
        @Deprecated
        public boolean isDisctinctValues ();
        /**
         * @deprecated 
         * @param disctinctValues whether the value of this field will be disctinct
         * for all items. 
         */
        @Deprecated
        public void setDisctinctValues (boolean disctinctValues);
        
        public DFField.Required getRequired ();
        public void setRequired (DFField.Required required);
        
        
    }
    /**
     * Options for one database column, itself a DFNewTypeOptions, so each column has its own
     * validity and listeners; its native type is either picked from getAllNativeTypeDefinitions or
     * built with createNativeTypeDefinition.
     */
    public static interface DBColumnInfo extends DFNewTypeOptions {
        
        String getColumnName ();
        void setColumnName (String columnName);
        
        DBDatabaseInfo.NativeType getNativeTypeDefinition ();
        void setNativeTypeDefinition (DBDatabaseInfo.NativeType type);
        
        /**
         * Creates an instance of {@link DBDatabaseInfo.NativeType} from supplied parameters. 
         * @param newSqlType
         * @param newTypeName
         * @param newScale
         * @param newPrecision
         */
        DBDatabaseInfo.NativeType createNativeTypeDefinition (
            int newSqlType,
            String newTypeName,
            int newScale,
            int newPrecision
        );
        
        public DBDatabaseInfo.NativeType[] getAllNativeTypeDefinitions();
        
        public static final String PROP_COLUMN_NAME="columnName";
        public static final String PROP_NATIVE_TYPE_DEFINITION="nativeTypeDefinition";
        
    }
    
    /**
     * Adds a MIME type to a new database field; NewDynamicURLField builds on this.
     */
    public static interface NewMimeTypeField extends NewDBField {
        public void setMimeType (String newMimeType);
        public String getMimeType ();
        
        public static final String PROP_MIME_TYPE="mimeType";
    }
    
    /**
     * Computed field whose formula and generic type each have a plain setter and a Sync setter;
     * only the Sync forms are documented as validating at the database engine.
     */
    public static interface NewCTField extends NewDBField {
        public String getFormula ();
        public void setFormula (String formula);
        /**
         * Every call to this runs formula validation at the db engine.
         * @param formula
         */
        public void setFormulaSync (String formula);
        
        public List<GenericColumnType> getSupportedGenericTypes ();
        public void setGenericType (GenericColumnType genericType);
        /**
         * Every call to this runs generic type validation at the db engine.
         * @param genericType
         */
        public void setGenericTypeSync (GenericColumnType genericType);
        public GenericColumnType getGenericType ();
        
        
        public static final String PROP_FORMULA="formula";
        public static final String PROP_GENERIC_TYPE="genericType";

    }
    
    /**
     * Field with a MIME type whose value also carries a calculation template, tracked under
     * PROP_CALC_TEMPLATE.
     */
    public static interface NewDynamicURLField extends NewMimeTypeField {
         public CalcTemplate getCalcTemplate();

        public void setCalcTemplate(CalcTemplate calcTemplate);

        public static final String PROP_CALC_TEMPLATE="calcTemplate";
    }
    
    /**
     * Scripted field: an expression script, a map of named referenced-field details and a derived
     * return type; validateScript tests the script against sample mapped and extra values before
     * creation.
     */
    public static interface NewCalulatedField extends NewDBField {
        public void setExpression(FieldInfo.Script expression);
        public FieldInfo.Script getExpression();
        public void setFieldsMapping(Map<String, CalculableGroovyTemplate.FieldDetails> refFields);
        public Map<String, CalculableGroovyTemplate.FieldDetails> getFieldsMapping();
        
        public CalculatedReturnType getCalculatedReturnType();
        /**
         * 
         * @return empty string on success otherwise an error message
         */
        public String validateScript(Map<String, Object> mappedValues,Object[] otherValues);
    }
    
    /**
     * Maps a field onto existing columns: acceptsColumn checks single columns, supportsColumn
     * scores a whole column set, and the column-name accessors and count hold the chosen columns.
     */
    public static interface ExistingDBField extends FieldOptions {
        public boolean acceptsColumn (DBColInfo column);
        /**
         * 
         * @param columns
         * @return the percentage of how much is the field stored in the columns passed as a parameter.
         */
        public float supportsColumn (DBColInfo[] columns);
        
        public int getColumnNamesCount ();
        public String[] getColumnNames ();
        public void setColumnNames (String[] newNames);
        public void setFixedColumn (boolean isFixed);
        public boolean isFixedColumn ();
        
        /**
         * @deprecated 
         * @return whether is the field value disctinct for all items. 
         */
        @Deprecated
        public boolean isDisctinctValues ();
        /**
         * @deprecated 
         * @param disctinctValues whether the value of this field will be disctinct
         * for all items. 
         */
        @Deprecated
        public void setDisctinctValues (boolean disctinctValues);
        
        /**
         * The field can contain no value for some items. It is reflected in "Required"
         * column in data browser. For all space consuming types it is the only advantage to use
         * Not required - null values are not stored in physical record of the table.
         * So they are really treated as null value.
         */
        public DFField.Required getRequired ();
        public void setRequired (DFField.Required required);

        String getExtraOptionsText();
        
        /**
         * NewDBField has default-value and required accessors but declares no property names; the
         * matching strings appear only here.
         */
        public static final String PROP_COLUMN_NAMES="columnNames";
        public static final String PROP_DEFAULT_VALUE="defaultValue";
        public static final String PROP_REQUIRED="required";
    }
    /**
     * New data tree rooted at one entity chosen with setRootEntity.
     */
    public static interface NewDataTree extends SingleDFItem {
        public DFEntity getRootEntity ();
        public void setRootEntity (DFEntity rootEntity);
        public static final String PROP_ROOT_ENTITY="rootEntity";
    }
    
    public static interface NewView extends SingleDFItem {
    }
    /**
     * A cloned view needs both a new name and a source item, so it joins SingleDFItem with
     * ClonedUserItem; ClonedList, ClonedQuery and ClonedScript follow the same pattern.
     */
    public static interface ClonedView extends SingleDFItem, ClonedUserItem {
    }
    
    /**
     * New list of values bound to one field; values use a raw List, so nothing here constrains the
     * element type.
     */
    public static interface NewList extends SingleDFItem {
        public void setField (DFField field);
        public DFField getField ();
        public void setValues (List values);
        public List getValues ();
        
        public static final String PROP_VALUES="values";//NOI18N
        public static final String PROP_FIELD="field";//NOI18N
    }
    public static interface ClonedList extends SingleDFItem, ClonedUserItem {
    }
    
    /**
     * New query holding a single term expression.
     */
    public static interface NewQuery extends SingleDFItem {
        public void setExpression (DFTermExpression expression);
        public DFTermExpression getExpression ();
        public static final String PROP_EXPRESSION="expression";
    }
    public static interface ClonedQuery extends SingleDFItem, ClonedUserItem {
    }
    /**
     * New script whose content is held as a ScriptXml.
     */
    public static interface NewScript extends SingleDFItem {
        public void setScriptXml (ScriptXml expression);
        public ScriptXml getScriptXml ();
        public static final String PROP_SCRIPT_XML="scriptXml";
    }
    public static interface ClonedScript extends SingleDFItem, ClonedUserItem {
        
    }
    
    /**
     * New relationship between a source field and a destination field, with a relationship type
     * and a flag for creating database constraints.
     */
    public static interface NewRelationship extends SingleDFItem {
        
        public DFField getSrcField ();
        public void setSrcField (DFField srcField);
        
        public DFField getDstField ();
        public void setDstField (DFField dstField);
        
        public DFRelationship.Type getRelType ();
        public void setRelType (DFRelationship.Type relType);
        
        public void setCreateConstraints (boolean createFakeFkConsrtaints);
        public boolean isCreateConstraints ();
        
        /**
         * The destination field's property name is "destField", even though its accessors are
         * named with Dst.
         */
        public static final String PROP_SRC_FIELD="srcField";
        public static final String PROP_DEST_FIELD="destField";
        public static final String PROP_CREATE_FOREIGN_KEY="createConstraints";
        public static final String PROP_REL_TYPE="relType";
        
    }
    /**
     * Relationship over existing database objects: a foreign-key name, a right-side key name and a
     * join table name, source and destination fields, and implied foreign-key info for both keys.
     */
    public static interface ExistingRelationship extends SingleDFItem {
        
        public SchemaQualifiedName getFkName ();
        public void setFkName (SchemaQualifiedName fkName);
        
        public SchemaQualifiedName getRightFkName ();
        public void setRightFkName (SchemaQualifiedName fkName);
        
        public DBForeignKeyInfo getImpliedFK();
        public DBForeignKeyInfo getImpliedRightFK();
        
        
        public DFField getSourceField ();
        public void setSourceField (DFField sourceField);
        
        
        public DFField getDestField ();
        public void setDestField (DFField destField);
        
        
        public SchemaQualifiedName getJoinTableName ();
        public void setJoinTableName (SchemaQualifiedName joinTableName);
        
        public boolean isFkNameSet();

        public static final String PROP_RIGHT_FK_NAME="rightFkName";
        public static final String PROP_JOIN_TABLE_NAME="joinTableName";
        public static final String PROP_SOURCE_FIELD="sourceField";
        public static final String PROP_DEST_FIELD="destField";
        public static final String PROP_FK_NAME="fkName";
        public static final String PROP_IMPLIED_RIGHT_FK="impliedRighFK";
        public static final String PROP_IMPLIED_FK="impliedFK";
    }
    /**
     * Simple relationship whose single foreign key is exposed as its own options object.
     */
    public static interface NewRelationshipSimple extends NewRelationship {
        public NewRelationshipFK getForeignKey ();
        public static final String PROP_FOREIGN_KEY="foreignKey";
    }
    /**
     * Foreign-key settings used by both the simple and the many-to-many forms; it does not extend
     * DFNewTypeOptions, so it has no validity or error message and declares listener registration
     * itself.
     */
    public static interface NewRelationshipFK {
        public void addPropertyChangeListener (PropertyChangeListener pcl);
        public void removePropertyChangeListener (PropertyChangeListener pcl);
    
        public SchemaQualifiedName getName ();
        public void setName (SchemaQualifiedName name);
        public void setNameSafe (SchemaQualifiedName name);
        
        public String getOnUpdateAction();
        public String getOnDeleteAction();
        public void setOnUpdateAction (String onUpdate);
        public void setOnDeleteAction(String onDelete);
        
        public static final String PROP_NAME="name";
        public static final String PROP_ON_UPDATE_ACTION="onUpdateAction";
        public static final String PROP_ON_DELETE_ACTION="onDeleteAction";
    }
    /**
     * Many-to-many relationship: a foreign key for the source side and one for the destination
     * side, a join table, and separate source and destination column-name lists.
     */
    public static interface NewRelationshipMN extends NewRelationship {
        public NewRelationshipFK getSourceFK ();
        public NewRelationshipFK getDestFK ();
        
        public SchemaQualifiedName getJoinTableName ();
        public void setJoinTableName (SchemaQualifiedName joinTableName);
        
        public List<String> getSrcColumnNames ();
        public void setSrcColumnNames (List<String> srcColumnNames);
        
        public List<String> getDstColumnNames ();
        public void setDstColumnNames (List<String> dstColumnNames);

        public static final String PROP_JOIN_TABLE_NAME="joinTableName";
        public static final String PROP_SRC_COLUMN_NAMES="srcColumnNames";
        public static final String PROP_DEST_COLUMN_NAMES="destColumnsNames";
        public static final String PROP_SOURCE_FK="sourceFK";
        public static final String PROP_DEST_FK="destFK";
    }
}
