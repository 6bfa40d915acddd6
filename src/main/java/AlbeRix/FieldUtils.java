package AlbeRix;

/**
 * Metadata lookups of Salesforce objects (describe results, cached by the connection) and
 * helpers that read column/value pairs out of comparisons.
 */
public class FieldUtils
{
    /** The described object: its columns with their attributes plus object-level attributes. */
    public static ColumnSet describeObject(ConnectionConfig connection, String objectName, boolean refresh) throws AuthException
    {
        if (StringUtil.isEmpty(objectName))
            throw new AuthException("500", "The object name is required.");
        // The key ignores case, so Account and account share one cached describe, e.g.
        // "describe:account".
        String key = DESCRIBE_KEY + objectName.toLowerCase();
        SharedState state = connection.getSharedState();
        ColumnSet cached = (ColumnSet) state.get(key);
        // Keys of the describes now running on this thread, so that a describe does not re-enter
        // itself.
        java.util.Set<String> running = DESCRIBING.get();
        // A describe asked for while the same object is being described gets the object as far as it is known.
        if (cached != null && (!refresh || running.contains(key)))
            return cached;

        ColumnSet result = new ColumnSet();
        result.name = objectName;
        DataRow inputs = new DataRow();
        inputs.set("tableName", objectName);
        CommandContext context = new CommandContext(inputs);
        context.setAttribute("connection", connection);
        context.setTarget(result);
        // The unfinished result is cached before the describe runs. A nested lookup of the same
        // object on this thread then gets it instead of recursing, even with refresh.
        state.put(key, result);
        running.add(key);
        // If the describe fails, the entry that was cached before is put back, so a partly built
        // result does not stay cached.
        boolean done = false;
        try
        {
            new SalesforceColumnMetadata().addColumns(context);
            done = true;
        }
        finally
        {
            running.remove(key);
            if (!done)
                state.put(key, cached);
        }
        // Columns are labeled with the server's name of the object when the describe gave one.
        String tableName = StringUtil.firstNonEmpty(result.getAttribute("internal"), objectName);
        // Columns are added only after the describe ends, so a nested caller sees the result
        // without them.
        for (DataRow row : context.getRows())
            result.columns.add(toColumnMeta(row, tableName));
        return result;
    }

    /**
     * The column of the object, or null when it has none; a dotted name (Account.Name) is followed
     * through the relationship of that name to the referenced object.
     */
    public static ColumnMeta findColumn(ConnectionConfig connection, String objectName, String name) throws AuthException
    {
        // The direct match comes first. A name without a dot, or one that starts with a dot, ends
        // here.
        ColumnSet columns = describeObject(connection, objectName, false);
        ColumnMeta column = columns.getColumn(name);
        int dot = (name == null) ? -1 : name.indexOf('.');
        if (column != null || dot <= 0)
            return column;
        // Example: Owner.Name looks for the column whose relationshipName is Owner, then finds
        // Name in the first object its referenceto lists. Longer paths recurse one part at a time.
        String relationship = name.substring(0, dot);
        for (ColumnMeta candidate : columns.getColumns())
        {
            String references = candidate.getAttribute("referenceto");
            if (StringUtil.equalsIgnoreCase(candidate.getAttribute("relationshipName"), relationship) && !StringUtil.isEmpty(references))
                return findColumn(connection, StringUtil.split(references, ",")[0], name.substring(dot + 1));
        }
        return null;
    }

    /** Key prefix of the describe results in the connection's shared state (lower-case object name follows). */
    public static final String DESCRIBE_KEY = "describe:";

    /**
     * One set per thread, so describes on other threads are not taken for re-entry.
     */
    private static final ThreadLocal<java.util.Set<String>> DESCRIBING = new ThreadLocal<java.util.Set<String>>()
    {
        @Override
        protected java.util.Set<String> initialValue()
        {
            return new java.util.HashSet<String>();
        }
    };

    /** One column of a describe: the schema row's values become the column's attributes. */
    private static ColumnMeta toColumnMeta(DataRow row, String tableName)
    {
        // Every schema value is kept as an attribute first, then the typed fields are derived from
        // the same row.
        String name = row.get("ColumnName");
        ColumnMeta attributes = new ColumnMeta(name, java.sql.Types.VARCHAR, 0);
        String[] names = row.getNames();
        for (int i = 0; i < names.length; i++)
            attributes.setAttribute(names[i], row.get(names[i]));
        // A missing type counts as string. decimal and binary override the mapper's code.
        String typeName = StringUtil.valueOrDefault(row.get("DataTypeName"), "string").toLowerCase();
        int type = TypeMapper.toJdbcType(typeName);
        if (typeName.equals("decimal"))
            type = java.sql.Types.DECIMAL;
        else if (typeName.equals("binary"))
            type = java.sql.Types.VARBINARY;
        // Nullable unless IsNullable is false, writable unless IsReadOnly is true; missing sizes
        // default to 0.
        ColumnMeta column = ColumnMeta.copyWith(attributes, "Salesforce", null, null, tableName, tableName, name,
            StringUtil.valueOrDefault(row.get("BaseColumnName"), name), type, StringUtil.toInt(row.get("ColumnSize"), 0),
            StringUtil.toInt(row.get("NumericPrecision"), 0), StringUtil.toInt(row.get("NumericScale"), 0),
            !"false".equalsIgnoreCase(row.get("IsNullable")), StringUtil.toBoolean(row.get("calculated"), false),
            !"true".equalsIgnoreCase(row.get("IsReadOnly")), null, row.get("Description"),
            StringUtil.toBoolean(row.get("caseSensitive"), false), row.get("referenceto"), row.get("relationshipName"),
            null, row.get("sf_type"));
        column.setKey(StringUtil.toBoolean(row.get("IsKey"), false));
        column.setDbGenerated(StringUtil.toBoolean(row.get("isdbgenerated"), false));
        return column;
    }

    public static ColumnSet describeObject(CommandContext context, String objectName, boolean refresh) throws AuthException
    {
        // The context must carry the connection attribute.
        return describeObject((ConnectionConfig) context.getAttribute("connection"), objectName, refresh);
    }

    public static ColumnSet resolveObject(ConnectionConfig connection, String objectName, boolean refresh) throws AuthException
    {
        return describeObject(connection, objectName, refresh);
    }

    /** The fields of the object. */
    public static ColumnSet findFields(ConnectionConfig connection, String objectName) throws AuthException
    {
        return describeObject(connection, objectName, false);
    }

    public static ColumnSet findFields(CommandContext context, String objectName) throws AuthException
    {
        return describeObject(context, objectName, false);
    }

    public static ColumnSet getTableInfo(CommandContext context, String objectName) throws AuthException
    {
        return describeObject(context, objectName, false);
    }

    /**
     * True when the statement's rows come as a table (a bulk load): an INSERT or UPSERT from a
     * #TEMP table, or an UPDATE or DELETE of the rows its WHERE clause selects.
     */
    public static boolean isBulkQuery(Criteria statement)
    {
        // An INSERT counts only when its SELECT reads a temp table; an INSERT without a SELECT is
        // never bulk.
        if (statement instanceof InsertStatement)
        {
            QueryFilter select = ((InsertStatement) statement).getSelect();
            return select != null && select.getTable() != null && SalesforceDataAccess.isTemp(select.getTable().getName());
        }
        // Every UPDATE and DELETE counts, whatever its WHERE.
        return statement instanceof UpdateStatement || statement instanceof DeleteStatement;
    }

    /** The value the WHERE clause gives the pseudo column (e.g. SOQL = '...'), or null. */
    public static String getOption(Database where, String name) throws AuthException
    {
        // Only AND chains are searched, the left side first; an OR above the comparison makes the
        // result null.
        if (where instanceof ParenExpression)
            return getOption(((ParenExpression) where).getInner(), name);
        if (where instanceof LogicalExpression) {
            LogicalExpression and = (LogicalExpression) where;
            if (and.getOperator() != LogicalOperator.And)
                return null;
            String value = getOption(and.getLeft(), name);
            return (value != null) ? value : getOption(and.getRight(), name);
        }
        if (where instanceof Comparison) {
            Comparison cmp = (Comparison) where;
            // Only name = literal with the column on the left is recognized.
            if ((cmp.getOperator() == ComparisonOperator.EQUAL) && (cmp.getLeft() instanceof FieldExpression)
                    && (cmp.getRight() instanceof ValueOperand || cmp.getRight() instanceof Value)
                    && name.equalsIgnoreCase(((FieldExpression) cmp.getLeft()).getName()))
                return cmp.getRight().getValue().asString();
        }
        return null;
    }

    public static ColumnSet getTableMetadata(ConnectionConfig connection, String objectName) throws AuthException
    {
        return describeObject(connection, objectName, false);
    }

    public static ColumnSet getEntityInfo(ConnectionConfig connection, String objectName, boolean refresh) throws AuthException
    {
        return describeObject(connection, objectName, refresh);
    }

    public static ColumnSet fetchMetadata(ConnectionConfig connection, String objectName, boolean refresh) throws AuthException
    {
        return describeObject(connection, objectName, refresh);
    }

    public static ColumnSet getObjectSchema(ConnectionConfig connection, String objectName) throws AuthException
    {
        return describeObject(connection, objectName, false);
    }

    public static ColumnSet getTable(ConnectionConfig connection, String objectName) throws AuthException
    {
        return describeObject(connection, objectName, false);
    }

    public static ColumnSet describeTable(ConnectionConfig connection, String objectName) throws AuthException
    {
        return describeObject(connection, objectName, false);
    }

    public static ColumnSet describe(ConnectionConfig connection, String objectName) throws AuthException
    {
        return describeObject(connection, objectName, false);
    }

    public static ColumnSet findTable(ConnectionConfig connection, String objectName) throws AuthException
    {
        return describeObject(connection, objectName, false);
    }

    public static ColumnSet getColumns(ConnectionConfig connection, String objectName) throws AuthException
    {
        return describeObject(connection, objectName, false);
    }

    /** Columns of the main (first) table of a statement. */
    public static ColumnSet getTableColumns(ConnectionConfig connection, ExpressionList<TableRef> tables) throws AuthException
    {
        // Only the first table counts; joined tables are ignored.
        return describeObject(connection, tables.get(0).getName(), false);
    }

    /**
     * For "column op value" (either way round) puts the column name in column and the value(s) in
     * values; false when the comparison has another shape. With an attribute, the column name is
     * replaced by that attribute of the column (e.g. its internal name) when it has one.
     */
    public static boolean extractColumns(Comparison cmp, CriteriaValues column, CriteriaValues values, ColumnSet columns, ComparisonOperator op, String attribute) throws AuthException
    {
        // Turned round so that the column is on the left: 5 < col and col > 5 both give column col
        // and value 5.
        Database left = cmp.getLeft();
        Database right = cmp.getRight();
        if (!(left instanceof ColumnRef) && right instanceof ColumnRef)
        {
            Database swap = left;
            left = right;
            right = swap;
        }
        // Two columns, or no column, give false.
        if (!(left instanceof ColumnRef) || right instanceof ColumnRef)
            return false;
        String name = ((ColumnRef) left).getColumnName();
        if (columns != null && attribute != null)
        {
            ColumnMeta meta = columns.getColumn(name);
            // A missing or empty attribute keeps the column name as written.
            if (meta != null && !StringUtil.isEmpty(meta.getProperty(attribute)))
                name = meta.getProperty(attribute);
        }
        column.setName(name);
        // Only a literal or a list of literals counts; for other operands the name is already set
        // when false is returned.
        return readValues(right, values);
    }

    public static boolean extractValues(Comparison cmp, CriteriaValues column, CriteriaValues values, ColumnSet columns, ComparisonOperator op, String attribute) throws AuthException
    {
        return extractColumns(cmp, column, values, columns, op, attribute);
    }

    private static boolean readValues(Database operand, CriteriaValues values)
    {
        if (operand instanceof ValueOperand)
        {
            values.setValue(operand.getValue().asString((String) null));
            return true;
        }
        if (operand instanceof ValueList)
        {
            for (Database item : ((ValueList) operand).getValues())
                values.addValue(item.getValue().asString((String) null));
            return true;
        }
        return false;
    }

    /** java.sql.Types code of a literal kind. */
    public static int toSqlType(ValueType type)
    {
        // Every number becomes DOUBLE, integral or not. Kinds not listed, NULL among them, map to
        // Types.NULL.
        switch (type)
        {
            case NUMBER:
                return java.sql.Types.DOUBLE;
            case BOOLEAN:
                return java.sql.Types.BOOLEAN;
            case DATETIME:
                return java.sql.Types.TIMESTAMP;
            case STRING:
                return java.sql.Types.VARCHAR;
            default:
                return java.sql.Types.NULL;
        }
    }

    /** The code itself when it is a java.sql.Types code, else OTHER. */
    public static int toSqlType(int code)
    {
        try
        {
            // JDBCType.valueOf throws IllegalArgumentException for an unknown code. Example: 12
            // (VARCHAR) is returned as is, 9999 becomes OTHER.
            java.sql.JDBCType.valueOf(code);
            return code;
        }
        catch (IllegalArgumentException e)
        {
            return java.sql.Types.OTHER;
        }
    }

    /** True when the connection property of that name is set to true. */
    public static boolean hasOption(ConnectionConfig connection, String option)
    {
        // An unset property counts as false.
        return connection.getBoolean(option, false);
    }

    // session helpers of the Salesforce operations
    public static Object getShared(SharedState state, String key)
    {
        return state.get(key);
    }

    public static void putShared(SharedState state, String key, Object value)
    {
        state.put(key, value);
    }

    public static Object getAttribute(SessionInfo session, String name)
    {
        return session.getAttribute(name);
    }

    /** Copies each connection property the row does not have yet into the row. */
    public static void applyConnectionSettings(DataRow row, ConnectionConfig connection)
    {
        String[] names = connection.getPropertyNames();
        for (int i = 0; i < names.length; i++)
        {
            // Values the row already has win; an empty value counts as unset and is overwritten.
            if (StringUtil.isEmpty(row.get(names[i])))
                row.set(names[i], connection.getProperty(names[i]));
        }
    }

    /** The logger of the HTTP calls of an operation. */
    public static TraceLogger getSessionOptions(CommandContext context)
    {
        return HttpOptions.fromContext(context);
    }

    public static TraceLogger getLogger(CommandContext context)
    {
        return HttpOptions.fromContext(context);
    }

    public static TraceLogger getHttpSettings(CommandContext context)
    {
        return HttpOptions.fromContext(context);
    }

    public static TraceLogger fromContext(CommandContext context)
    {
        return HttpOptions.fromContext(context);
    }

    /** The proxy choice of the HTTP calls: the JDK's default selector. */
    public static Object getProxy(CommandContext context)
    {
        // The context is not consulted.
        return java.net.ProxySelector.getDefault();
    }

    /** The state kept across the pages of the context's query (its iterator@key). */
    public static SharedState getSessionState(CommandContext context)
    {
        // One state per iterator key, created on first use and kept in the connection's shared
        // state. Example: key abc uses "iterator:abc"; a missing key gives "iterator:null".
        SharedState shared = ((ConnectionConfig) context.getAttribute("connection")).getSharedState();
        String key = "iterator:" + context.getProperty("iterator@key");
        if (shared.get(key) == null)
            shared.put(key, new SharedState());
        return (SharedState) shared.get(key);
    }

    public static Object getStateValue(SharedState state, String key)
    {
        return state.get(key);
    }

    public static void setStateValue(SharedState state, String key, Object value)
    {
        state.put(key, value);
    }

    /**
     * The text of the value a WHERE criteria compares the column with ("col = value", searched
     * through AND/OR and parentheses), or null.
     */
    public static String getCriteriaValue(Database criteria, String column)
    {
        // Any operator matches, not only =. OR branches are searched too, the left side first.
        if (criteria instanceof Comparison)
        {
            Comparison cmp = (Comparison) criteria;
            if (StringUtil.equalsIgnoreCase(cmp.getColumnName(), column) && cmp.getRight() != null
                    && cmp.getRight().getValue() != null)
                return cmp.getRight().getValue().asString();
            return null;
        }
        if (criteria instanceof LogicalExpression)
        {
            String value = getCriteriaValue(((LogicalExpression) criteria).getLeft(), column);
            return (value != null) ? value : getCriteriaValue(((LogicalExpression) criteria).getRight(), column);
        }
        if (criteria instanceof ParenExpression)
            return getCriteriaValue(((ParenExpression) criteria).getInner(), column);
        return null;
    }

    /**
     * The operand a WHERE criteria compares the column with ("col = value", searched through
     * AND/OR and parentheses), or null.
     */
    public static Database findField(Database criteria, String column, boolean caseSensitive)
    {
        // Unlike getCriteriaValue, the operand is returned even when it has no value. A
        // case-sensitive search needs a non-null column.
        if (criteria instanceof Comparison)
        {
            Comparison cmp = (Comparison) criteria;
            String name = cmp.getColumnName();
            boolean same = caseSensitive ? column.equals(name) : StringUtil.equalsIgnoreCase(name, column);
            return same ? cmp.getRight() : null;
        }
        if (criteria instanceof LogicalExpression)
        {
            Database found = findField(((LogicalExpression) criteria).getLeft(), column, caseSensitive);
            return (found != null) ? found : findField(((LogicalExpression) criteria).getRight(), column, caseSensitive);
        }
        if (criteria instanceof ParenExpression)
            return findField(((ParenExpression) criteria).getInner(), column, caseSensitive);
        return null;
    }

    /** Reads "name=value;..." into a table. */
    public static java.util.Hashtable<String, String> parseProperties(String text) throws AuthException
    {
        // A later name overwrites an earlier one. Hashtable throws NullPointerException for a null
        // name or value.
        java.util.Hashtable<String, String> result = new java.util.Hashtable<String, String>();
        PropertyTokenizer parser = new PropertyTokenizer(text);
        PropertyToken token;
        while ((token = parser.next()) != null)
            result.put(token.name, token.value);
        return result;
    }

    public static boolean isNumber(Object value)
    {
        // Boxed numbers only; numeric text such as "12" gives false.
        return value instanceof Number;
    }
}
