// Stand-in for the outside structure toolkit.
package chemaxon.jchem.db;

/**
 * Kinds of structure tables, with their numeric codes.
 */
public enum TableType {
    MOLECULES(0),
    MARKUSH_LIBRARIES(3),
    QUERY_STRUCTURES(4);

    private final int code;

    TableType(int code) {
        this.code = code;
    }

    /**
     * @throws IllegalArgumentException for an unknown code
     */
    public static TableType fromLegacyCode(int code) {
        for (TableType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown table type code: " + code);
    }
}
