package AlbeRix;

/** Select-list part of a statement: source, columns, field list, select list and filter. */
public class SelectCriteria
{
    private TableRef source;
    private ExpressionList<FieldExpression> columns = new ExpressionList<FieldExpression>();
    /**
     * Has no setter; callers fill it through the returned list.
     */
    private ExpressionList<FieldExpression> fields = new ExpressionList<FieldExpression>();
    private Expression selectList;
    private Expression filter;

    public TableRef getSource()
    {
        return this.source;
    }

    public void setSource(TableRef source)
    {
        this.source = source;
    }

    /** The explicit select items (or SET / VALUES items of a DML statement). */
    public ExpressionList<FieldExpression> getColumns()
    {
        return this.columns;
    }

    public void setColumns(ExpressionList<FieldExpression> columns)
    {
        // A null list becomes an empty one, so getColumns never returns null.
        this.columns = (columns == null) ? new ExpressionList<FieldExpression>() : columns;
    }

    /** The aliased items the select list refers to. */
    public ExpressionList<FieldExpression> getFieldList()
    {
        return this.fields;
    }

    /**
     * Returns the same list as getFieldList, so a change through either shows in both.
     */
    public ExpressionList<FieldExpression> getFields()
    {
        return this.fields;
    }

    public Expression getSelectList()
    {
        return this.selectList;
    }

    public void setSelectList(Expression selectList)
    {
        this.selectList = selectList;
    }

    public void setFilter(Expression filter)
    {
        this.filter = filter;
    }
}
