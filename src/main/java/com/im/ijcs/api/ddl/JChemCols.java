package com.im.ijcs.api.ddl;

/**
 * Column names of structure tables.
 */
public final class JChemCols {

    private static final String PREFIX = "cd_";

    private JChemCols() {
    }

    /**
     * Strips the structure table's own column prefix {@code cd_}, in any case; other names are
     * returned unchanged.
     */
    public static String removeJChemPrefix(String columnName) {
        // The prefix match ignores case, so "CD_ID" gives "ID". A name shorter than the prefix
        // simply fails to match.
        if (columnName.regionMatches(true, 0, PREFIX, 0, PREFIX.length())) {
            return columnName.substring(PREFIX.length());
        }
        return columnName;
    }
}
