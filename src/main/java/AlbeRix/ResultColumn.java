package AlbeRix;

/**
 * An output column of a pass-through SOQL query.
 */
public class ResultColumn {
    public String name;
    public String typeName;
    /**
     * Column metadata matched to this output column.
     */
    public ColumnMeta field;
    // TYPEOF prefix of the column, e.g. Owner_User
    public String paramName;
    // bare field name of an aggregate column without alias
    public String aggregateName;

    public ResultColumn(String name, String typeName, ColumnMeta field) {
        this.name = name;
        this.typeName = typeName;
        this.field = field;
    }

    /**
     * True for the single column of a bare COUNT() query.
     */
    public boolean isBasicCount() {
        // The match is exact and case-sensitive.
        return "$count$".equals(name);
    }
}
