package AlbeRix;

/** Maps a column of the SQL statement to the SOQL field name used in WHERE and HAVING. */
public class AliasResolver
{
    protected final ConnectionConfig connection;
    protected final boolean aliasing;

    public AliasResolver(ConnectionConfig connection, boolean aliasing)
    {
        this.connection = connection;
        this.aliasing = aliasing;
    }

    public MappedName resolve(FieldExpression field) throws AuthException
    {
        // Without aliasing or a table name, the column name is used as written. Only a qualified
        // column can be mapped back, since the lookup needs its table.
        String column = field.getColumnName();
        // With display names or stripped suffixes the column is mapped back to the API name.
        if (this.aliasing && !StringUtil.isEmpty(field.getTableName()))
            column = BaseCommand.resolveFieldName(true, this.connection, field.getTableName(), column);
        return new MappedName(column);
    }
}
