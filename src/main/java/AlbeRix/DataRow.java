package AlbeRix;

/**
 * One row of named values.
 */
public class DataRow {
    private final java.util.ArrayList<String> names = new java.util.ArrayList<String>();
    private final java.util.ArrayList<String> values = new java.util.ArrayList<String>();

    /** Adds a value under the name; a name may hold several values. */
    public void add(String name, String value) {
        names.add(name);
        values.add(value);
    }

    /** The first value under the name (ignoring case), or null. */
    public String getValue(String name) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name))
                return values.get(i);
        }
        return null;
    }
}
