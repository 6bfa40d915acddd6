package AlbeRix;

import java.util.Hashtable;

/**
 * Names a dialect gives to the JDBC types.
 */
public class TypeMap {
    /**
     * Hashtable takes no null keys or values, so putting a null name throws.
     */
    private final Hashtable<Integer, String> names = new Hashtable<Integer, String>();

    protected void put(int sqlType, String name) {
        // A later put for the same type replaces the earlier name.
        names.put(Integer.valueOf(sqlType), name);
    }

    /**
     * The type name of a JDBC type, or null when the dialect has none.
     */
    public String getTypeName(int sqlType) {
        return names.get(Integer.valueOf(sqlType));
    }
}
