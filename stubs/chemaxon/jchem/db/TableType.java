// Stand-in for the outside structure toolkit.
package chemaxon.jchem.db;

/**
 * Kinds of structure tables, with their numeric codes.
 */
public enum TableType {
    MARKUSH_LIBRARIES(3),
    QUERY_STRUCTURES(4),
    /** Every other kind of structure table. */
    OTHER(-1);

    private final int code;

    TableType(int code) {
        this.code = code;
    }

    /**
     * @return the kind of the code; OTHER for a code of no kind named here
     */
    public static TableType fromLegacyCode(int code) {
        for (TableType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return OTHER;
    }
}
