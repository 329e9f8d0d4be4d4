/*
 * Holds the schema, name and column names of a foreign key as a value type. Its equality and hash
 * go by the content of the column arrays, not by array identity. The arrays are stored and
 * returned as passed, not copied, so changing an element afterwards changes how this key compares
 * and hashes.
 */
package com.im.commons.db.ddl;

import java.util.Arrays;
import java.util.Objects;

/**
 * A foreign key: its schema and name, its columns and the primary key columns they refer to.
 */
public final class DBForeignKeyInfo {

    private final String fkSchemaName;
    private final String fkName;
    private final String[] fkColumnNames;
    private final String[] pkColumnNames;

    public DBForeignKeyInfo(String fkSchemaName, String fkName, String[] fkColumnNames, String[] pkColumnNames) {
        this.fkSchemaName = fkSchemaName;
        this.fkName = fkName;
        this.fkColumnNames = fkColumnNames;
        this.pkColumnNames = pkColumnNames;
    }

    public String getFkSchemaName() {
        return fkSchemaName;
    }

    public String getFkName() {
        return fkName;
    }

    public String[] getFkColumnNames() {
        return fkColumnNames;
    }

    public String[] getPkColumnNames() {
        return pkColumnNames;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Also false for null; the class is final, so no subclass can break symmetry.
        if (!(o instanceof DBForeignKeyInfo)) {
            return false;
        }
        DBForeignKeyInfo other = (DBForeignKeyInfo) o;
        // Objects.equals lets null names match each other, and Arrays.equals compares element by
        // element in order, so {"A","B"} differs from {"B","A"}, while two null arrays are equal.
        return Objects.equals(fkSchemaName, other.fkSchemaName)
                && Objects.equals(fkName, other.fkName)
                && Arrays.equals(fkColumnNames, other.fkColumnNames)
                && Arrays.equals(pkColumnNames, other.pkColumnNames);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode goes by content, so keys that are equal hash alike; a null array
        // contributes 0.
        return Objects.hash(fkSchemaName, fkName, Arrays.hashCode(fkColumnNames), Arrays.hashCode(pkColumnNames));
    }
}
