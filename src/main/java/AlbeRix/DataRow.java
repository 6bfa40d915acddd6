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
            // Names match ignoring case; the first value added under the name wins.
            if (names.get(i).equalsIgnoreCase(name))
                return values.get(i);
        }
        return null;
    }

    public String get(String name) {
        // get, getProperty and getField are the same lookup as getValue.
        return getValue(name);
    }

    public String getProperty(String name) {
        return getValue(name);
    }

    public String getField(String name) {
        return getValue(name);
    }

    /** The index-th value under the name, or null. */
    public String getAt(String name, int index) {
        // index counts from 0 among the values of that name only, not among all values.
        int n = 0;
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) {
                if (n == index)
                    return values.get(i);
                n++;
            }
        }
        return null;
    }

    public String getValue(String name, int index) {
        return getAt(name, index);
    }

    /** How many values the name holds. */
    public int getCount(String name) {
        int n = 0;
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name))
                n++;
        }
        return n;
    }

    public int count(String name) {
        return getCount(name);
    }

    public int countValues(String name) {
        return getCount(name);
    }

    /** Sets the single value of the name (its first place is kept, other values are dropped). */
    public void set(String name, String value) {
        int first = -1;
        // The scan runs backwards, so each later match is removed after an earlier one is found
        // and no index still to visit shifts; the first match is left to hold the value.
        for (int i = names.size() - 1; i >= 0; i--) {
            if (names.get(i).equalsIgnoreCase(name)) {
                if (first >= 0) {
                    names.remove(first);
                    values.remove(first);
                }
                first = i;
            }
        }
        if (first >= 0)
            values.set(first, value);
        else
            add(name, value);
    }

    public void put(String name, String value) {
        set(name, value);
    }

    /** Sets the index-th value of the name, adding empty values before it where needed. */
    public void set(String name, String value, int index) {
        int n = 0;
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) {
                if (n == index) {
                    // An existing index-th value is replaced in place, keeping its position.
                    values.set(i, value);
                    return;
                }
                n++;
            }
        }
        // Missing places are padded with empty values: set("a", "x", 2) with no "a" adds "", ""
        // and then "x".
        for (; n < index; n++)
            add(name, "");
        add(name, value);
    }

    public void setAt(String name, String value, int index) {
        set(name, value, index);
    }

    /** Removes every value of the name. */
    public void remove(String name) {
        // Backwards, so each removal leaves the entries still to visit where they are.
        for (int i = names.size() - 1; i >= 0; i--) {
            if (names.get(i).equalsIgnoreCase(name)) {
                names.remove(i);
                values.remove(i);
            }
        }
    }

    /** Removes all values. */
    public void reset(Object unused) {
        names.clear();
        values.clear();
    }

    /** The names in order of first appearance, each once. */
    public String[] getNames() {
        java.util.ArrayList<String> result = new java.util.ArrayList<String>();
        // The first spelling of a name is kept; later ones differing only in case are skipped.
        for (String name : names) {
            boolean seen = false;
            for (String r : result) {
                if (r.equalsIgnoreCase(name)) {
                    seen = true;
                    break;
                }
            }
            if (!seen)
                result.add(name);
        }
        return result.toArray(new String[result.size()]);
    }

    public String[] fieldNames() {
        return getNames();
    }

    /** The names matching the pattern; a trailing '*' matches any rest (case ignored). */
    public String[] getNames(String pattern) {
        java.util.ArrayList<String> result = new java.util.ArrayList<String>();
        // Only a trailing '*' is special: "a*b" matches just a name spelled that way.
        String p = pattern.toLowerCase();
        boolean prefix = p.endsWith("*");
        if (prefix)
            p = p.substring(0, p.length() - 1);
        for (String name : getNames()) {
            String n = name.toLowerCase();
            if (prefix ? n.startsWith(p) : n.equals(p))
                result.add(name);
        }
        return result.toArray(new String[result.size()]);
    }

    /** Lower-case name to position of the name in getNames(). */
    public java.util.HashMap<String, Integer> getColumnMap() {
        java.util.HashMap<String, Integer> map = new java.util.HashMap<String, Integer>();
        String[] all = getNames();
        // Keys are lower case, so a name must be lower-cased to be looked up; values are positions
        // in getNames().
        for (int i = 0; i < all.length; i++)
            map.put(all[i].toLowerCase(), Integer.valueOf(i));
        return map;
    }

    // members of the output rows of the SOAP operations
    private boolean cacheAllocated;
    private java.util.HashMap fields;
    private java.util.Vector columns;
    /**
     * The default "*" selects every name.
     */
    private String selection = "*";

    /** Removes the values whose names match the pattern (as in getNames(String)). */
    public void removeColumns(String pattern) {
        // Matches are gathered first, so removal does not change the names being looped over.
        String[] matched = getNames(pattern);
        for (int i = 0; i < matched.length; i++)
            remove(matched[i]);
    }

    /** Same as removeColumns: clear("*") empties the row. */
    public void clear(String pattern) {
        removeColumns(pattern);
    }

    public boolean isCacheAllocated() {
        return cacheAllocated;
    }

    public void setCacheAllocated(boolean cacheAllocated) {
        this.cacheAllocated = cacheAllocated;
    }

    /** Field positions of a cached row. */
    public void setFields(java.util.HashMap fields) {
        this.fields = fields;
    }

    /** Column definitions of a cached row. */
    public void setColumns(java.util.Vector columns) {
        this.columns = columns;
    }

    /** Chooses the names that are output ("*" = all). */
    public void select(String pattern) {
        this.selection = pattern;
    }
}
