package com.im.commons.db.ddl;

/**
 * Holds the types that describe what a database offers.
 */
public final class DBDatabaseInfo {

    /**
     * Only holds the nested types and is never instantiated.
     */
    private DBDatabaseInfo() {
    }

    /**
     * The kind of SQL type of a column.
     */
    public enum ColumnSQLType {
        BLOB, CLOB, IMAGE, TEXT
    }

    /**
     * An operation that a database may not support.
     */
    public interface DatabaseOperation {
    }

    /**
     * Whether a column can be resized.
     */
    public interface ResizingSupported {
    }

    /**
     * A database's own column type, with a size and scale.
     */
    public static final class NativeType {

        /**
         * Immutable: reSize and reScale return new instances and leave this one unchanged.
         */
        private final ColumnSQLType columnType;
        private final int size;
        private final int scale;

        public NativeType(ColumnSQLType columnType, int size, int scale) {
            this.columnType = columnType;
            this.size = size;
            this.scale = scale;
        }

        public ColumnSQLType getColumnType() {
            return columnType;
        }

        /**
         * This type with the given size.
         */
        public NativeType reSize(int newSize) {
            // Only the size changes; the column type and scale are copied.
            return new NativeType(columnType, newSize, scale);
        }

        /**
         * This type with the given scale.
         */
        public NativeType reScale(int newScale) {
            // Only the scale changes; the column type and size are copied.
            return new NativeType(columnType, size, newScale);
        }
    }
}
