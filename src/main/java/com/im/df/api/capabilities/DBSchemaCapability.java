package com.im.df.api.capabilities;

import com.im.commons.db.DBType;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFCapability;
import com.im.ijcs.api.ddl.dto.SchemaInfo;

import java.util.List;
import java.util.Set;

/**
 * Schema-level database metadata. The PROP_ constants name changing properties and the XATTR_
 * constants name extra attribute keys.
 */
public interface DBSchemaCapability extends DFCapability {
    
    /**
     * Property name for the list of tables, which getAllTableNames returns.
     */
    public static final String PROP_TABLES = "allTableNames";
    
    public static final String PROP_SUPPLEMENTAL_TABLES = "supplementalTables";
    
    public static final String PROP_VIEWS = "allViewsNames";
    
    /**
     * Property name for the values that setExtraSchemas changes.
     */
    public static final String PROP_EXTRA_SCHEMAS = "extraSchemas";
            
    /**
     * Xattribute, holds specific feature, see query timeout properties.
     */
    public static final String XATTR_QUERY_TIMEOUT = "XATTR_SCHEMA_QUERY_TIMEOUT";
    
    /**
     * This Xattr may take values: "SYSTEM_TABLE", "DBMS_METADATA" or "USER".
     * It is deciding the method used in schema structure standardization step
     * during schema initialization...
     */
    public static final String XATTR_STRUCTURE_SEARCH_TYPE = "XATTR_SCHEMA_STRUCTURE_SEARCH_TYPE";
    
    /**
     * Extra attribute key that controls logging for the schema.
     */
    public static final String XATTR_SCHEMA_LOGGING = "XATTR_SCHEMA_LOG";
    
    /**
     * Extra attribute key holding a script run when the schema is initialised.
     */
    public static final String XATTR_SCHEMA_INIT_SCRIPT = "XATTR_SCHEMA_INIT_SCRIPT";
    
    /**
     * Extra attribute key holding a script run when a connection is activated; it is paired with
     * the deactivation script.
     */
    public static final String XATTR_CONNECTION_ACTIVATION_SCRIPT = "XATTR_SCHEMA_CONNECTION_ACTIVATION_SCRIPT";
    
    /**
     * Extra attribute key holding a script run when a connection is deactivated; it is paired with
     * the activation script.
     */
    public static final String XATTR_CONNECTION_DEACTIVATION_SCRIPT = "XATTR_SCHEMA_CONNECTION_DEACTIVATION_SCRIPT";

    /**
     * When user can change the standardizers, it will add one
     * more XAttribute that begins with this prefix and follows by key that maps
     * the value under the key to the schema query structure data source to a helper
     * class.
     */
    public static final String XATTR_PREFIX_SCHEMA_QUERY_STRUCTURE_STANDARDIZER =
            "XATTR_SCHEMA_QUERY_STRUCTURE_STANDARDIZER_";

    /**
     * Contains database operations that are not supported by the schema, e.g.
     * grouping expressions on a column of className type.
     */
    Set<DBDatabaseInfo.DatabaseOperation> getUnsupportedDatabaseOperations();
    
    /**
     * Gets a maximum name length of a table, derived from a database.
     * @return maximum number of characters a table name can have.
     */
    int getMaxTableNameLength();
    
    /**
     * Gets a maximum name length of a column, derived from a database.
     * @return maximum number of characters a column name can have.
     */
    int getMaxColumnNameLength();
    
    /**
     * Gets a maximum name length of an index, derived from a database.
     * @return maximum number of characters an index name can have.
     */
    int getMaxIndexNameLength();
    
    /**
     * Gets a name of all tables stored in this DBSchema.
     *
     * @return Name of all tables in this DBSchema.
     */
    @Deprecated
    String[] getAllTableNames();

    /**
     * Tries to obtain tables for a specific schema. If the schema does not
     * have specific db sub-schema it returns all the tables of the schema.
     * Never returns null, but empty array is possible.
     * @param dbSchemaName Schema name
     * @return An alphabetically sorted array of string-encoded schema-qualified names.
     */
    String[] getAllTableNames(String dbSchemaName);

    /**
     * Finds out tables owned by this schema. The tables are known by name (usually).
     * Or we could provide more descriptive types of the tables?? This method caches
     * the answer by default so it does not hit the database each time.
     * @return Set of tables owned by this entity provider.
     */
    Set<String> getManagedTables();

    /**
     * Finds out tables owned by this schema in the specified db-schema. The tables
     * are known by name (usually). Or we could provide more descriptive types of
     * the tables?? This method caches the answer by default so it does not hit
     * the database each time.
     * @param aDBSchemaName Name of DBMS schema which the requester wants the tables
     *      for. If null, it returns all tables from all db-schemas.
     * @return Set of tables owned by this entity provider.
     */
    Set<String> getManagedTables(String aDBSchemaName);
    
    /**
     * Returns infos of all managed tables of this schema. Effectively it is the
     * list of tables returned by the previous method together with their DBTableInfo
     * joins can be computed from.
     * For multiple db-schema purposes, if some tables have same name in different
     * db-schemas, the table info for the first match (according to DBTableName.equals)
     * is returned.
     * @return all DBTableInfos of this datasource, never returns {@code null} but
     *      an empty set may be returned.
     */
    Set<DBTableInfo> getAllManagedTableInfos();
    
    /**
     * Gets system/managed tables of this dataSource.
     * @return list of names of all system/managed tables, returns list of empty
     *      strings at least, never null.
     */
    Set<String> getSystemTables();
    
    /**
     * Gets DBTableInfo by table name.
     * For multiple db-schema purposes if some tables have same name in different
     * db-schemas, the table info for the first match (according to DBTableName.equals)
     * is returned.
     * @return Table info or null for not managed tables names
     * @deprecated
     */
    @Deprecated
    DBTableInfo getTableInfo(String tableName);
    
    /**
     * Gets DBTableInfo by table name.
     * @return Table info or null for not managed tables names
     */
    DBTableInfo getTableInfo(SchemaQualifiedName tableName);
    
    /**
     * Gets DBTableInfo by schema name and table name.
     * @param anSchemaName Name of the schema or null if the table has no pooling schema
     * @param aTableName Name of the table
     * @return Table info or null for not managed tables names
     */
    DBTableInfo getTableInfo(String anSchemaName, String aTableName);
    
    /**
     * Counterpart of getAllTableNames for views. Unlike the overload that takes a schema name, no
     * rule is given here about null or empty results.
     */
    String[] getAllViewNames();

    /**
     * Tries to obtain views for a specific schema. If the schema does not
     * have specific db sub-schema it returns all the views of the schema.
     * Never returns null, but empty array is possible.
     * @param dbSchemaName Schema name
     * @return An alphabetically sorted array of string-encoded schema-qualified names.
     */
    String[] getAllViewNames(String dbSchemaName);
    
    /**
     * Adds specific tables to this schema, if they do not belong to some schema
     * it is probably the best to claim their ownership
     * @param tableName
     */
    boolean claimTableOwnership(SchemaQualifiedName tableName);
    
    /**
     * Database type of the connected schema.
     */
    DBType getDatabaseType();
    
    /**
     * Called by UI to get list possible foreign keys names.
     */
    public SchemaQualifiedName[] getConstraintNames();
    
    /** 
     * Gets default Db-schema name. Returns null when DBMS has no sub-schema
     * structure.
     * @return default Db-schema name or null
     */
    public String getDefaultDBSchemaName();
    
    /** 
     * Gets db-schemas accessible for CE users from the schema. If database metadata
     * in the schema are prefixed with db-schema names.
     * @return All db-schemas that can be accessed from dedicated dataSource or
     *      null in the case DBMS is not supporting db-schemas or default db-schema
     *      should be used only.
     */
    public String[] getExtraSchemas();
    
    /** 
     * Gets all db-schemas managed by this CE datasource. If database schema
     * did not use db-schema it is just empty.
     * @return All db-schemas that can be accessed from dedicated dataSource. If
     *      DBMS schema is not supporting db-schemas or default db-schema
     *      should be used only, an empty array is returned.
     */
    public String[] getAllSchemas();
    
    /**
     * Extracts all DBTableInfo objects from this schema provider. The operation is
     * considered light because of underlying caching.
     * @return all available tables in the schema
     */
    public DBTableInfo[] getAllTableInfos();
    
    /**
     * Extracts the DBTableInfo objects for all views of the database.
     * @return all available views in the schema
     */
    public DBTableInfo[] getAllViewInfos();

    /** 
     * Sets extra db-schemas for the dataSource.
     * @param schemas New db-schemas for the datasource 
     */
    public void setExtraSchemas(List<String> schemas, DFEnvironmentRW env);
    
    /**
     * When this is false, db-schema name parameters are not meaningful: getDefaultDBSchemaName
     * returns null and getAllSchemas returns an empty array.
     */
    boolean isSupportingDBSchemas();

    /**
     * The mode currently in effect, as set by setPerformanceMode.
     */
    SchemaInfo.PerformanceMode getPerformanceMode();

    /**
     * The mode that was in effect before the current one.
     */
    SchemaInfo.PerformanceMode getPreviousPerformanceMode();

    /**
     * Sets new Mode of this schema.
     * @param fastValidation new mode - see {@link SchemaInfo.PerformanceMode}
     */
    void setPerformanceMode(SchemaInfo.PerformanceMode fastValidation, DFEnvironmentRW env);

    /**
     * Removes the table from the list of managed tables, without any actual
     * delete in the underlying database.
     * @param schemaName Name of db schema name or null, useful for MS SQL DB.
     * @param tableName Name of table to be removed. Used to be externally-visible
     *       name, now it is internal DB table name.
     */
    void removeTable(String schemaName, String tableName, DFEnvironmentRW env);

    /**
     * Sets new NULL position after ordering.
     * @param nullPositionAfterOrdering new position - see {@link NullPositionAfterOrdering}
     */
    void setNullPositionAfterOrdering(NullPositionAfterOrdering nullPositionAfterOrdering, DFEnvironmentRW env);

    /**
     * Gets NULL position after ordering.
     * @return the NULL position after ordering
     */
    NullPositionAfterOrdering getNullPositionAfterOrdering();

    /**
     * Where null values are placed when results are ordered.
     */
    public static enum NullPositionAfterOrdering {
        ORDER_NULL_FIRST,
        ORDER_NULL_LAST,
        ORDER_NULL_BY_DB_DEFAULT;

        public static NullPositionAfterOrdering getDefault() {
            // Leaves null placement to the database unless a position is chosen explicitly.
            return ORDER_NULL_BY_DB_DEFAULT;
        }
    }
}
