package AlbeRix;

/**
 * One ORDER BY item: the sorted expression (a column, a function or a select alias) with its
 * direction and NULLS FIRST / NULLS LAST choice. A plain ColumnRef in the ORDER BY list sorts
 * ascending.
 */
public class OrderByItem extends FieldExpression
{
    private final Database item;
    private final boolean descending;
    private final Boolean nullsFirst;

    /** nullsFirst: TRUE for NULLS FIRST, FALSE for NULLS LAST, null when not given. */
    public OrderByItem(Database item, boolean descending, Boolean nullsFirst)
    {
        // An item that is not a FieldExpression has no table and uses its string form as its name.
        super((item instanceof FieldExpression) ? ((FieldExpression) item).getTable() : null,
            (item instanceof FieldExpression) ? ((FieldExpression) item).getTableName() : null,
            (item instanceof FieldExpression) ? ((FieldExpression) item).getName() : String.valueOf(item), null, null);
        this.item = item;
        this.descending = descending;
        this.nullsFirst = nullsFirst;
    }

    /** The sorted expression. */
    public Database getItem()
    {
        return this.item;
    }

    public boolean isDescending()
    {
        return this.descending;
    }

    public Boolean getNullsFirst()
    {
        return this.nullsFirst;
    }

    @Override
    public boolean isComplex()
    {
        // Only a plain column reference counts as simple; functions and aliases are complex.
        return !(this.item instanceof ColumnRef);
    }

    @Override
    public String toString()
    {
        // String.valueOf writes "null" for a null item.
        String s = String.valueOf(this.item);
        // an item taken from the select list by its alias or number is written as its alias
        if (this.item instanceof FieldExpression && s.endsWith(" AS " + ((FieldExpression) this.item).getAlias()))
            s = ((FieldExpression) this.item).getAlias();
        // The direction is always written, so ASC appears even when the query did not state it.
        s += this.descending ? " DESC" : " ASC";
        // With null, no NULLS clause is written. For example, Name with descending set and FALSE
        // gives "Name DESC NULLS LAST".
        if (this.nullsFirst != null)
            s += this.nullsFirst.booleanValue() ? " NULLS FIRST" : " NULLS LAST";
        return s;
    }
}
