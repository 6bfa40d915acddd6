/*
 * Models a source of a query: a named table with optional catalog, schema and alias, a derived
 * table over a sub-select, or a reference to another TableRef. Joins form a chain: setJoin links
 * this table to its join and points the joined table's parent back here. Instances come from
 * parse, or from create followed by TableRefBuilder, whose calls reach the package-private
 * setters. getBaseTable follows sub-selects and references down to a physical table.
 */
package AlbeRix;

import java.util.ArrayList;

/** A table reference: catalog, schema, name and alias, with its joins, or a derived table. */
public class TableRef implements QueryNode
{
    /**
     * Name prefix that isNested tests for, marking the nested query a view reference was expanded
     * into.
     */
    private static final String NESTED_PREFIX = "NESTED_QUERY";
    /**
     * Name carried by a statement with no source table; isVirtual compares against it ignoring
     * case.
     */
    private static final String NO_TABLE = "NO_TABLE_QUERY_TABLE";

    private final String catalog;
    private final String schema;
    private final String name;
    private String alias;
    private JoinExpression join;
    private TableRef parent;
    private TableRef referencedTable;
    private QueryDefinition subquery;
    private ExpressionList<FieldExpression> columns = new ExpressionList<FieldExpression>();
    private Expression filter;
    private Database limit;
    private Database offset;

    public TableRef(String name, String alias)
    {
        // Catalog and schema stay null for a table given only by name and alias.
        this(null, null, name);
        this.alias = alias;
    }

    public TableRef(String catalog, String schema, String name)
    {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
    }

    public static TableRefBuilder create(String catalog, String schema, String name)
    {
        return new TableRefBuilder(new TableRef(catalog, schema, name));
    }

    /** Parses a name such as [cat].[schema].[table], "schema"."table" or table. */
    public static TableRef parse(String text)
    {
        ArrayList<String> parts = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        // Holds the character that ends the current quoted part, or 0 outside quotes. '[' is ended
        // by ']', while '"' and '`' are ended by themselves.
        char close = 0;
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (close != 0)
            {
                if (c == close)
                {
                    // A doubled closing character inside a quoted part stands for one literal
                    // character: "a""b" gives a"b, and i skips the second one.
                    if (i + 1 < text.length() && text.charAt(i + 1) == close)
                    {
                        cur.append(c);
                        i++;
                    }
                    else
                        close = 0;
                }
                else
                    cur.append(c);
            }
            else if (c == '[')
                close = ']';
            else if (c == '"' || c == '`')
                close = c;
            else if (c == '.')
            {
                // Only a dot outside quotes ends a part, so [a.b].c gives schema a.b and table c.
                // Each part is trimmed, spaces inside quotes included.
                parts.add(cur.toString().trim());
                cur.setLength(0);
            }
            else
                cur.append(c);
        }
        // The last part is added after the loop, so text without a dot yields one part, the table
        // name. Parts are taken from the right: w.x.y.z gives catalog x, schema y, table z, and w
        // is dropped.
        parts.add(cur.toString().trim());
        int n = parts.size();
        String tableName = parts.get(n - 1);
        String schemaName = (n >= 2) ? parts.get(n - 2) : null;
        String catalogName = (n >= 3) ? parts.get(n - 3) : null;
        return new TableRef(catalogName, schemaName, tableName);
    }

    public String getCatalog()
    {
        return this.catalog;
    }

    public String getSchema()
    {
        return this.schema;
    }

    public String getName()
    {
        return this.name;
    }

    public String getTableName()
    {
        return this.name;
    }

    /** The alias, or the name when the table is not aliased. */
    public String getAlias()
    {
        // An alias set to null through the builder also falls back to the name.
        return (this.alias != null) ? this.alias : this.name;
    }

    public TableRef getTable()
    {
        return this;
    }

    public ExpressionList<FieldExpression> getColumns()
    {
        return this.columns;
    }

    public Expression getFilter()
    {
        return this.filter;
    }

    /**
     * Returns the same filter as getFilter.
     */
    public Expression getExpression()
    {
        return this.filter;
    }

    public Database getLimit()
    {
        return this.limit;
    }

    public Database getOffset()
    {
        return this.offset;
    }

    public boolean hasJoin()
    {
        return this.join != null;
    }

    /** The join from this table to the next source, or null. */
    public JoinExpression getJoin()
    {
        return this.join;
    }

    public boolean hasParent()
    {
        return this.parent != null;
    }

    /** The table this one is joined to, or null. */
    public TableRef getParent()
    {
        return this.parent;
    }

    public boolean isJoined()
    {
        // True for the table that starts a join and also for the table joined to it.
        return hasJoin() || hasParent();
    }

    public boolean isSubquery()
    {
        return this.subquery != null;
    }

    public QueryDefinition getSubquery()
    {
        return this.subquery;
    }

    /** True for a reference to another table reference (an alias of a CTE or view). */
    public boolean isReference()
    {
        return this.referencedTable != null;
    }

    public TableRef getReferencedTable()
    {
        return this.referencedTable;
    }

    public boolean isPhysical()
    {
        // A derived table or a reference is not physical; only a plain named table is.
        return !isSubquery() && !isReference();
    }

    public boolean isDerived()
    {
        return isSubquery();
    }

    /** True for the nested query a view reference was expanded into. */
    public boolean isNested()
    {
        // A null name is never nested.
        return this.name != null && this.name.startsWith(NESTED_PREFIX);
    }

    /** A nested view query ends the search for the main table. */
    public boolean isTerminal()
    {
        return isNested();
    }

    /** True when the statement has no source table. */
    public boolean isVirtual()
    {
        // A null name counts as virtual as well as the marker name, e.g. "no_table_query_table".
        return this.name == null || NO_TABLE.equalsIgnoreCase(this.name);
    }

    /** The physical table reached through sub-selects and references, or null. */
    public TableRef getBaseTable()
    {
        TableRef t = this;
        // Each step follows a sub-select to its query's table or a reference to its target. For
        // example, a derived table over a SELECT from a reference to table T gives T. It gives
        // null when a link is missing.
        while (t != null && !t.isPhysical())
        {
            if (t.isSubquery())
                t = t.getSubquery().getTable();
            else
                t = t.getReferencedTable();
        }
        return t;
    }

    void setAlias(String alias)
    {
        this.alias = alias;
    }

    void setJoin(JoinExpression join)
    {
        this.join = join;
        // Back-link: the joined table's parent becomes this one, which hasParent and isJoined on
        // that table then report.
        if (join != null && join.getTable() != null)
            join.getTable().parent = this;
    }

    void setSubquery(QueryDefinition subquery)
    {
        this.subquery = subquery;
    }

    void setColumns(ExpressionList<FieldExpression> columns)
    {
        // A null list is stored as an empty one, so getColumns never returns null.
        this.columns = (columns == null) ? new ExpressionList<FieldExpression>() : columns;
    }

    void setFilter(Expression filter)
    {
        this.filter = filter;
    }

    void setLimit(Database limit)
    {
        this.limit = limit;
    }

    void setOffset(Database offset)
    {
        this.offset = offset;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // A derived table prints its query in parentheses; otherwise each present part is
        // bracketed. For example, schema dbo, name T, alias t and no catalog give "[dbo].[T] t".
        if (isSubquery())
            sb.append("(").append(this.subquery).append(")");
        else
        {
            if (this.catalog != null)
                sb.append("[").append(this.catalog).append("].");
            if (this.schema != null)
                sb.append("[").append(this.schema).append("].");
            sb.append("[").append(this.name).append("]");
        }
        if (this.alias != null)
            sb.append(" ").append(this.alias);
        return sb.toString();
    }
}
