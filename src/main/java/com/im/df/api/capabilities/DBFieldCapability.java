package com.im.df.api.capabilities;

import com.im.commons.db.columnhandling.DBValueHandler;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.dml.SQLJoin;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.PropertiesEditingConfigurable;

import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * Links a field to its table and to the columns that store its values.
 */
public interface DBFieldCapability extends DFCapability {
    
    public static final String PROP_COLUMNS = "columns";
    
    /**
     * The table this field maps to.
     */
    public DBTableInfo getTableInfo();
    
    public SQLJoin getJoin();
    
    public String getTable();
    
    public String getDBSchemaName();
    
    public SchemaQualifiedName getSchemaPlusTable();
    
    /**
     * There is a problem with this interface - the instances are not aware of
     * attributes which means that the columns cannot be serialized on this level.
     * @return columns on which this field can be mapped.
     */
    List<DBColumn> getColumns();
    
    /**
     * Gets a class of columns in {@code getColumns()} list.
     */
    Class[] getColumnClasses();
    
    /**
     * Gets array of columns that can be used for sorting. When the column
     * is a concatenation column (in case of text only) then it returns all
     * the columns in the list.
     * @param forRestricting if true, then it returns columns that can be
     *                       searched on together
     */
    public String[] getSortColumnNames( boolean forRestricting );
    
    /**
     * Meant to be parallel to getSortColumnNames, one flag per sort column.
     */
    public boolean[] getSortColumnsAscDesc(boolean asc);

    public DBValueHandler getValueHandler();

    /**
     * A single physical column behind a field. The PROP_ constants are the property names passed
     * to its listeners.
     */
    public static interface DBColumn extends PropertiesEditingConfigurable {
        
        public static final String PROP_COLUMN_NAME = "columnName";
        
        public static final String PROP_SCALE = "scale";
        
        public static final String PROP_LENGTH = "length";
        
        public static final String PROP_REQUIRED = "required";
        
        /**
         * Goes with isOracleTextIndex, which returns a Boolean and may therefore be null.
         */
        public static final String PROP_ORACLETEXTINDEX = "otext";
        
        public static final String PROP_DEFAULT_VALUE = "defaultValue";
        
        public static final String PROP_CASE_INSENSITIVE_SEARCH="case_insensitive_search";
        
        public static final String PROP_HIDE_IN_NEW_ROW_DIALOG = "hideInNewRowDialog";
        
        public static final String PROP_JDBC_TYPE = "jdbcType";
        
        public static final String PROP_COLUMN_DEFINITION = "columnDefinition";

        /**
         * Property name for the value returned by isColumnValid.
         */
        public static final String PROP_COLUMN_VALID = "columnValid";
        
        public String getColumnName();
        
        public void setColumnName(String columnName, DFEnvironmentRW env);
        
        public int getScale();
        
        public void setScale(int scale, DFEnvironmentRW env);
        
        public int getLength();
        
        public void setLength(int length, DFEnvironmentRW env);
        
        public boolean isRequired();
        
        /**
         * Returns a wrapper Boolean, so null is possible and callers should not unbox it without
         * checking.
         */
        public Boolean isOracleTextIndex();
        
        public String getDefaultValue();
        
        /**
         * A JDBC type code as in java.sql.Types.
         */
        public int getJdbcType();
        
        /**
         * Returns native name of the source column type, e.g. "date", "timestamp"
         * Intended to be used in dialogs for users - it is more user friendly
         * name.
         */
        public String getNativeType();
        
        public DBDatabaseInfo.ColumnSQLType getColumnType();
        
        public String columnDefinition();
        
        public DFField getField();
        
        public DBDatabaseInfo.ResizingSupported getResizingSupported();
        
        public void addPropertyChangeListener(PropertyChangeListener listener);
        
        public void removePropertyChangeListener(PropertyChangeListener listener);
        
        public boolean canDrop();

        /**
         * Called with both the old and the new column info when the underlying column definition
         * changes.
         */
        public void handleUpdateColInfo(DBColInfo oldColInfo, DBColInfo newColInfo);

        public boolean isColumnValid();

        public boolean isColumnInitialized();

    }
}
