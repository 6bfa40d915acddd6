package AlbeRix;

/** A parsed statement with its SQL text and kind. */
public class SessionHolder
{
    /** The error met while parsing, or null. */
    public Exception error;

    private final Criteria statement;
    private final OperationType type;
    private String text;
    private Boolean interactive = Boolean.FALSE;

    public SessionHolder(Criteria statement)
    {
        // The kind comes from the statement's class: QueryDefinition gives SELECT, UpdateStatement
        // UPDATE, anything else (null too) UNKNOWN; the text is derived later.
        this(statement, kindOf(statement), null);
    }

    public SessionHolder(Criteria statement, OperationType type, String text)
    {
        this.statement = statement;
        // A null type becomes UNKNOWN, so getType and the switch in getQueryType never see null.
        this.type = (type == null) ? OperationType.UNKNOWN : type;
        this.text = text;
    }

    /** Parses one SQL statement; a syntax error throws UserInputException naming the line, column and token. */
    public static SessionHolder parse(String sql) throws AuthException
    {
        return SqlParser.parse(sql);
    }

    /**
     * Binds the statement for execution. Table qualifiers are bound to their tables while parsing;
     * when bindingContext is a ParameterList, the parameters take its values.
     */
    public static void bind(SessionHolder holder, ConnectionConfig connection, Object bindingContext) throws AuthException
    {
        // Any other binding context, null included, leaves the parameters unbound.
        if (bindingContext instanceof ParameterList)
            holder.bindParameters((ParameterList)bindingContext);
    }

    /** The ? and @name parameters of the statement. */
    public ExpressionList<ParameterOperand> getParameters()
    {
        // Collected anew from the tree on each call.
        return SqlParser.collectParameters(this.statement);
    }

    /** Gives each parameter its value: @name by name, ? by position; a parameter with no value throws. */
    public void bindParameters(ParameterList params) throws AuthException
    {
        SqlParser.bindParameters(this.statement, params);
    }

    private static OperationType kindOf(Criteria statement)
    {
        if (statement instanceof QueryDefinition)
            return OperationType.SELECT;
        if (statement instanceof UpdateStatement)
            return OperationType.UPDATE;
        return OperationType.UNKNOWN;
    }

    /** Fixes the SQL text from the statement tree when none was given. */
    public SessionHolder build()
    {
        // Fixes the text once; later changes to the tree no longer show in getText.
        if (this.text == null && this.statement != null)
            this.text = this.statement.toString();
        return this;
    }

    public String getText()
    {
        // Without build, the text is taken from the tree on every call; with no text and no
        // statement it is null, and so is toString.
        if (this.text == null && this.statement != null)
            return this.statement.toString();
        return this.text;
    }

    public String getSql()
    {
        return getText();
    }

    public Criteria getStatement()
    {
        return this.statement;
    }

    public Criteria getCriteria()
    {
        return this.statement;
    }

    /** The statement whose condition holds the session's pseudo-column values. */
    public Criteria getSession()
    {
        return this.statement;
    }

    /** True when the statement runs in an interactive session (a user can answer an OAuth prompt). */
    public Boolean isInteractive()
    {
        return this.interactive;
    }

    /** The statement node as a table-level node (its table, name, columns and condition). */
    public QueryNode getQueryNode()
    {
        return this.statement;
    }

    public QueryNode getTable()
    {
        return this.statement;
    }

    public QueryNode getQuery()
    {
        return this.statement;
    }

    /** The statement whose table and condition the command works on. */
    public Criteria getTarget()
    {
        return this.statement;
    }

    public QueryDefinition getQueryDefinition()
    {
        return (this.statement instanceof QueryDefinition) ? (QueryDefinition)this.statement : null;
    }

    /** The SELECT of the statement (also of CREATE TABLE ... AS SELECT), or null. */
    public QueryFilter getSelect()
    {
        // QueryFilter is checked first; a CREATE TABLE gives its inner SELECT, which may itself be
        // null.
        if (this.statement instanceof QueryFilter)
            return (QueryFilter)this.statement;
        if (this.statement instanceof CreateTableStatement)
            return ((CreateTableStatement)this.statement).getSelect();
        return null;
    }

    public UpdateStatement getUpdateStatement()
    {
        return (this.statement instanceof UpdateStatement) ? (UpdateStatement)this.statement : null;
    }

    public Criteria getInsert()
    {
        // These four go by the stored type, not the class: the one-argument constructor only
        // yields SELECT, UPDATE or UNKNOWN, so INSERT, DELETE and UPSERT need the type given
        // explicitly.
        return (this.type == OperationType.INSERT) ? this.statement : null;
    }

    public Criteria getUpdate()
    {
        return (this.type == OperationType.UPDATE) ? this.statement : null;
    }

    public Criteria getDelete()
    {
        return (this.type == OperationType.DELETE) ? this.statement : null;
    }

    public Criteria getUpsert()
    {
        return (this.type == OperationType.UPSERT) ? this.statement : null;
    }

    public OperationType getType()
    {
        return this.type;
    }

    public OperationType getDmlType()
    {
        return this.type;
    }

    /** The kind of access the statement needs (read for SELECT, else the DML kind). */
    public OperationType getPermissions()
    {
        return this.type;
    }

    public QueryType getQueryType()
    {
        switch (this.type)
        {
            case SELECT: return QueryType.SELECT;
            case INSERT: return QueryType.INSERT;
            case UPDATE: return QueryType.UPDATE;
            case DELETE: return QueryType.DELETE;
            case UPSERT: return QueryType.UPSERT;
            // Views count as DDL by their type.
            case CREATEVIEW:
            case ALTERVIEW: return QueryType.DDL;
            // With no matching type, a TableCommand still counts as DDL; anything else is OTHER.
            default: return (this.statement instanceof TableCommand) ? QueryType.DDL : QueryType.OTHER;
        }
    }

    /** The column definitions of CREATE / ALTER TABLE, or null for other statements. */
    public ColumnDefinitions getColumnDefinitions() throws Exception
    {
        if (this.statement instanceof CreateTableStatement)
            return new ColumnDefinitions(((CreateTableStatement)this.statement).getColumnDefinitions());
        // An ALTER TABLE with no alteration gives null, as other statements do.
        if (this.statement instanceof AlterTableStatement && ((AlterTableStatement)this.statement).getAlteration() != null)
            return new ColumnDefinitions(((AlterTableStatement)this.statement).getAlteration().getColumnDefinitions());
        return null;
    }

    @Override
    public String toString()
    {
        return getText();
    }
}
