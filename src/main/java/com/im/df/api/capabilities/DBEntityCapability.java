/*
 * Entity capability that ties an entity to its database table: its name, table infos, joins and
 * whether it can be dropped, with property editing inherited.
 */
package com.im.df.api.capabilities;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.dml.SQLJoin;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.support.PropertiesEditingConfigurable;

public interface DBEntityCapability extends DFCapability, PropertiesEditingConfigurable {


    /**
     * Property name paired with getTableName and setTableName.
     */
    public static final String PROP_TABLE_NAME = "tableName";
    
    public static final String PROP_DOMAIN = "domain";
    
    public static final String PROP_DEFAULT_SORT = "defaultSort";

    String getTableName();

    DBTableInfo[] getTableInfos();

    void setTableName(String tableName, DFEnvironmentRW env);

    DBTableInfo claimTableOwnership(String schemaName, String tableName);

    boolean canDrop();

    SQLJoin[] getJoins();

}
