package com.im.commons.db.ddl;

import java.util.List;

/**
 * A database table's foreign keys: those it holds and those that point at it.
 */
public class DBTableInfo {

    /**
     * Both lists are kept as passed, without copying; a getter returns whatever was given, null
     * included.
     */
    private final List<DBForeignKeyInfo> importedFKInfo;
    private final List<DBForeignKeyInfo> exportedFKInfo;

    public DBTableInfo(List<DBForeignKeyInfo> importedFKInfo, List<DBForeignKeyInfo> exportedFKInfo) {
        this.importedFKInfo = importedFKInfo;
        this.exportedFKInfo = exportedFKInfo;
    }

    /**
     * The foreign keys of this table.
     */
    public List<DBForeignKeyInfo> getImportedFKInfo() {
        return importedFKInfo;
    }

    /**
     * The foreign keys of other tables that refer to this table.
     */
    public List<DBForeignKeyInfo> getExportedFKInfo() {
        return exportedFKInfo;
    }
}
