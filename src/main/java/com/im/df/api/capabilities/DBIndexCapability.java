package com.im.df.api.capabilities;

import com.im.commons.db.ddl.DBIndexInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFCapability;

import java.util.List;

/**
 * Note: operations on indexes might be expensive or be performed very fast. 
 */
public interface DBIndexCapability extends DFCapability {
    
    /**
     * The columns and asceding lists are meant to be parallel, with one ordering flag per column.
     */
    void createIndex(String indexName, String tableName, DBTableInfo tableInfo,
            List<String> columns, List<Boolean> asceding, DFEnvironmentRW env);
    
    void dropIndex(DBIndexInfo indexInfo, DFEnvironmentRW env);
    
    void rebuildIndex(DBIndexInfo indexInfo, DFEnvironmentRW env);
   
    /**
     * Should be checked before dropIndex, because not every index can be removed.
     */
    boolean canBeDropped(DBIndexInfo indexInfo);
    
    /**
     * Should be checked before rebuildIndex is called.
     */
    boolean canBeRebuilded(DBIndexInfo indexInfo);
    
    /**
     * Searches for index that contains columns listed in <code>columns</code>
     * list. The order of the columns is irrelevant.
     * @param table Table to search indexes on.
     * @param columns Columns to search.
     * @return the index found, or null if no index was found
     */
    DBIndexInfo findIndex(DBTableInfo table, List<String> columns);
    
}
