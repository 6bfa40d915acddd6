/*
 * Evaluates on the client the parts of a query the source cannot run. execute looks for IN (SELECT
 * ...) filters: with exactly one it hands the work back to the engine through a ReexecutionSignal,
 * otherwise it returns null and the query is decomposed by run. run fetches each table through the
 * execution model, pushing down only WHERE terms that one table's SOQL can hold. It joins the rows
 * with nested loops into flat arrays indexed through offsets, then evaluates WHERE, grouping,
 * HAVING, the select list, DISTINCT, ORDER BY and OFFSET/LIMIT in memory with eval and call. The
 * evaluator is also the EvalContext passed to connection functions.
 */
package AlbeRix;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The client-side evaluator: plans the parts of a query the source cannot run and executes
 * them over the rows the source returns.
 */
public class RecursiveEvaluator implements EvalContext {
    /**
     * The statement being evaluated; run casts it to QueryDefinition, while execute, fetch and the
     * function lookups read it as a Criteria.
     */
    private final Criteria origin;
    private final ConnectionConfig connection;
    private final Pager pager;
    private final Tracer tracer;
    /**
     * Set only by applyEvaluation, to the state of the source's QueryResult; getPlan returns it
     * unchanged.
     */
    private Object plan;

    // the tables of the query, their fetched columns and where each starts in a joined row
    private final ExpressionList<TableRef> tables = new ExpressionList<TableRef>();
    private final List<ColumnMeta[]> tableColumns = new ArrayList<ColumnMeta[]>();
    /**
     * offsets[t] is where table t's columns start in a joined row, and width is the total row
     * length. run fills both in table order as each fetch adds its columns to tableColumns.
     */
    private int[] offsets;
    private int width;
    /**
     * Compares values for WHERE, IN lists, sorting and MIN/MAX, using the connection's settings.
     */
    private final CriteriaEvaluator comparer;
    // values of the sub-selects, run once per statement
    private final Hashtable<SubqueryOperand, Object[]> subqueryValues = new Hashtable<SubqueryOperand, Object[]>();
    /**
     * Must be set by run before fetch or list is called, since both build and execute
     * sub-statements through them.
     */
    private StatementContext stmt;
    private ExecModel model;

    public RecursiveEvaluator(Criteria origin, ConnectionConfig connection, Pager pager, Tracer tracer) {
        this.origin = origin;
        this.connection = connection;
        this.pager = pager;
        this.tracer = tracer;
        this.comparer = new CriteriaEvaluator(connection.settings);
    }

    /**
     * Builds the plan from what the source can run; full marks every part as needing
     * evaluation.
     */
    public void applyEvaluation(QueryResult result, boolean full) throws Exception {
        this.plan = result.getState();
    }

    public Object getPlan() {
        return plan;
    }

    /**
     * Runs the plan; null means the query must be decomposed instead. A single IN (SELECT ...) left
     * to the client side is run first: the engine puts its values in place and executes again
     * (once); with more, every sub-select is run while the rows are evaluated.
     */
    public DataResult execute(StatementContext stmt, int limit, ExecModel model, ConnectionConfig connection) throws Exception {
        // Collects IN comparisons against a sub-select anywhere under WHERE; NOT IN is not
        // collected. With exactly one, the signal carries its left operand and sub-select; with
        // none, or two or more, null tells the caller to decompose through run.
        List<InComparison> found = new ArrayList<InComparison>();
        findInSubqueries(origin.getCondition(), found);
        if (found.size() == 1)
            throw new ReexecutionSignal(ReexecutionSignal.Kind.JOIN_SUBQUERY_FILTER_EXECUTION, new SubqueryFilterInfo(
                new InSubqueryFilter(found.get(0).getLeft(), found.get(0).getSubquery().getQuery()), connection.settings));
        return null;
    }

    /**
     * Depth-first walk: adds the node when it is an IN against a sub-select, then recurses into
     * every child, so filters under OR or parentheses are found too.
     */
    private static void findInSubqueries(Database node, List<InComparison> found) {
        if (node instanceof InComparison && ((InComparison) node).getSubquery() != null
            && ((InComparison) node).getOperator() == ComparisonOperator.IN)
            found.add((InComparison) node);
        for (Database child : ExpressionUtil.children(node))
            findInSubqueries(child, found);
    }

    // EvalContext of the functions
    public ConnectionConfig getOptions() {
        // The connection serves as both the options and the session that functions see.
        return connection;
    }

    public ExpressionEvaluator getEvaluator() {
        return comparer;
    }

    public ConnectionConfig getSession() {
        return connection;
    }

    /**
     * Decomposes the query: reads each table with the criteria Salesforce can run on it alone,
     * joins the rows, then applies WHERE, GROUP BY, HAVING, the select list, DISTINCT, ORDER BY
     * and OFFSET/LIMIT. Fills rows and returns the columns.
     */
    ColumnMeta[] run(StatementContext stmt, ExecModel model, List<Object[]> out) throws Exception {
        // run is the entry point of decomposition and fills the evaluator's table state; the
        // sub-statement helpers read stmt and model from here.
        this.stmt = stmt;
        this.model = model;
        QueryDefinition query = (QueryDefinition) origin;
        List<Database> conjuncts = new ArrayList<Database>();
        // Only top-level AND terms are candidates for pushing into a table's fetch, and an OR
        // stays whole. The full WHERE is still evaluated on the joined rows below, so a pushed
        // term only shrinks what is fetched.
        splitAnd(query.getCondition(), conjuncts);
        tables.addAll(query.getTables());
        offsets = new int[tables.size()];
        List<List<Object[]>> fetched = new ArrayList<List<Object[]>>();
        for (int t = 0; t < tables.size(); t++) {
            offsets[t] = width;
            // The right side of a LEFT join gets no pushed terms, because filtering it before the
            // join changes which left rows count as unmatched and get null padding.
            boolean outer = t > 0 && query.getJoins().get(t - 1).getJoinType() == JoinType.LEFT;
            fetched.add(fetch(tables.get(t), outer ? new ArrayList<Database>() : conjuncts));
            // width grows only after fetch, because fetch appends this table's columns to
            // tableColumns. Example: 5 columns then 3 give offsets 0 and 5 and width 8.
            width += tableColumns.get(t).length;
        }
        List<Object[]> rows = new ArrayList<Object[]>();
        // Rows of the first table seed full-width arrays, so the slots of the joined tables start
        // as null.
        for (Object[] r : fetched.get(0))
            rows.add(place(new Object[width], r, 0));
        for (int t = 1; t < tables.size(); t++)
            rows = join(rows, fetched.get(t), t, query.getJoins().get(t - 1));
        List<Object[]> kept = new ArrayList<Object[]>();
        for (Object[] row : rows) {
            // isTrue treats null (unknown) as false, so a row whose condition is unknown is
            // dropped.
            if (query.getCondition() == null || isTrue(eval(query.getCondition(), row, null)))
                kept.add(row);
        }

        // STDDEV is STDEV
        FormulaRewriter stddev = new StddevFormulaRewriter();
        for (int i = 0; i < query.getColumns().size(); i++) {
            if (stddev.matches(query.getColumns().get(i)))
                query.getColumns().set(i, (FieldExpression) stddev.rewrite(query.getColumns().get(i)));
        }
        // one group per GROUP BY key; an aggregate query without GROUP BY is one group
        boolean aggregate = query.getGroupBy().size() > 0 || QueryChecks.anyFieldMatches(query.getColumns());
        List<List<Object[]>> groups = new ArrayList<List<Object[]>>();
        // LinkedHashMap keeps groups in the order their keys first appear; keys are lists, so rows
        // with equal key values share a group.
        if (aggregate) {
            LinkedHashMap<List<Object>, List<Object[]>> byKey = new LinkedHashMap<List<Object>, List<Object[]>>();
            for (Object[] row : kept) {
                List<Object> key = new ArrayList<Object>();
                for (FieldExpression g : query.getGroupBy())
                    key.add(eval(g, row, null));
                if (!byKey.containsKey(key))
                    byKey.put(key, new ArrayList<Object[]>());
                byKey.get(key).add(row);
            }
            // With no rows and no GROUP BY, one empty group is added so an aggregate still yields
            // a row: SELECT COUNT(Id) over zero rows gives 0.
            if (byKey.isEmpty() && query.getGroupBy().size() == 0)
                byKey.put(new ArrayList<Object>(), new ArrayList<Object[]>());
            groups.addAll(byKey.values());
        } else {
            // Outside aggregation each row is its own group and its context stays null, so
            // functions are evaluated per row.
            for (Object[] row : kept)
                groups.add(Collections.singletonList(row));
        }

        // duplicate names of the select list get a number: Name, Name1
        new UniqueAliasFixer(null, new ArrayList<Exception>()).visitStatement(query);
        ExpressionList<Database> items = new ExpressionList<Database>();
        List<ColumnMeta> columns = new ArrayList<ColumnMeta>();
        for (FieldExpression item : query.getColumns()) {
            // * expands to one ColumnRef per fetched column of every table, or only of the table
            // it is bound to, reusing the fetched metadata. Other items get their alias and a type
            // from typeOf.
            if (item instanceof AllColumnsRef) {
                for (int t = 0; t < tables.size(); t++) {
                    if (item.getTable() != null && item.getTable() != tables.get(t))
                        continue;
                    for (ColumnMeta c : tableColumns.get(t)) {
                        items.add(new ColumnRef(tables.get(t), c.getName()));
                        columns.add(c);
                    }
                }
            } else {
                items.add(item);
                columns.add(new ColumnMeta(item.getAlias(), typeOf(item), 0));
            }
        }

        final List<Object[]> keys = new ArrayList<Object[]>();
        List<Object[]> result = new ArrayList<Object[]>();
        HashSet<List<Object>> seen = new HashSet<List<Object>>();
        final ExpressionList<FieldExpression> orderBy = query.getOrderBy();
        for (List<Object[]> group : groups) {
            // Non-aggregate expressions of a group are evaluated on its first row; the empty group
            // of an aggregate without rows uses an all-null row.
            Object[] first = group.isEmpty() ? new Object[width] : group.get(0);
            List<Object[]> context = aggregate ? group : null;
            // HAVING is held as the GROUP BY list's expression and is tested per group before the
            // select values are computed.
            Expression having = query.getGroupBy().getExpression();
            if (having != null && !isTrue(eval(having, first, context)))
                continue;
            Object[] values = new Object[items.size()];
            for (int i = 0; i < values.length; i++)
                values[i] = eval(items.get(i), first, context);
            // DISTINCT compares whole value lists through List equality, so the first group that
            // yields a combination is kept.
            if (query.isDistinct() && !seen.add(Arrays.asList(values)))
                continue;
            Object[] key = new Object[orderBy.size()];
            for (int i = 0; i < key.length; i++) {
                // An ORDER BY that names a computed select item by alias reuses that value;
                // anything else is evaluated on the group's first row.
                Database by = (orderBy.get(i) instanceof OrderByItem) ? ((OrderByItem) orderBy.get(i)).getItem() : orderBy.get(i);
                int selected = selectIndex(query, by);
                key[i] = selected >= 0 ? values[selected] : eval(by, first, context);
            }
            result.add(values);
            keys.add(key);
        }
        // Sorting indexes rather than rows keeps result and keys aligned; Arrays.sort on objects
        // is stable, so ties keep group order.
        Integer[] order = new Integer[result.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
        Arrays.sort(order, new Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                for (int i = 0; i < orderBy.size(); i++) {
                    OrderByItem item = (orderBy.get(i) instanceof OrderByItem) ? (OrderByItem) orderBy.get(i) : null;
                    boolean desc = item != null && item.isDescending();
                    // Without NULLS FIRST/LAST, nulls go first ascending and last descending.
                    // nullsFirst != desc pre-inverts the null ranking so the DESC negation leaves
                    // nulls where asked: DESC NULLS FIRST gives nullsLow false, a null ranks 1,
                    // negated to -1, so it comes first.
                    boolean nullsFirst = (item != null && item.getNullsFirst() != null) ? item.getNullsFirst().booleanValue() : !desc;
                    int c = compareValues(keys.get(a)[i], keys.get(b)[i], nullsFirst != desc);
                    if (c != 0)
                        return desc ? -c : c;
                }
                return 0;
            }
        });
        // OFFSET skips sorted rows by index; a negative row limit means no limit, and the limit is
        // checked against out's size.
        int offset = (query.getOffset() != null && query.getOffset().getValue() != null) ? query.getOffset().getValue().getInt(0) : 0;
        int limit = query.getRowLimit();
        for (int i = offset; i < order.length && (limit < 0 || out.size() < limit); i++)
            out.add(result.get(order[i]));
        return columns.toArray(new ColumnMeta[columns.size()]);
    }

    /**
     * Two nulls are equal; one null ranks below the other value when nullsLow, else above.
     * Non-null values use the comparer's SMALLER then BIGGER tests, and values it cannot order, or
     * that make it throw, compare as 0.
     */
    private int compareValues(Object a, Object b, boolean nullsLow) {
        if (a == null || b == null)
            return (a == b) ? 0 : ((a == null) == nullsLow ? -1 : 1);
        try {
            if (isTrue(comparer.evaluate(a, b, ComparisonOperator.SMALLER)))
                return -1;
            return isTrue(comparer.evaluate(a, b, ComparisonOperator.BIGGER)) ? 1 : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /** The select item an ORDER BY alias names, or -1. */
    private static int selectIndex(QueryDefinition query, Database by) {
        // Only an unqualified column name can be an alias. It matches, ignoring case, the alias of
        // a select item that is not a plain column. Example: ORDER BY total, with SUM(Amount)
        // total as item 1, gives 1.
        if (!(by instanceof ColumnRef) || ((ColumnRef) by).getTableAlias() != null)
            return -1;
        for (int i = 0; i < query.getColumns().size(); i++) {
            FieldExpression item = query.getColumns().get(i);
            if (!(item instanceof ColumnRef) && ((ColumnRef) by).getName().equalsIgnoreCase(item.getAlias()))
                return i;
        }
        return -1;
    }

    /**
     * Unwraps parentheses and splits on AND only: A AND (B AND C) gives A, B and C, while A AND (B
     * OR C) gives A and the OR.
     */
    private static void splitAnd(Database node, List<Database> out) {
        if (node instanceof ParenExpression)
            splitAnd(((ParenExpression) node).getInner(), out);
        else if (node instanceof LogicalExpression && ((LogicalExpression) node).getOperator() == LogicalOperator.And) {
            splitAnd(((LogicalExpression) node).getLeft(), out);
            splitAnd(((LogicalExpression) node).getRight(), out);
        } else if (node != null)
            out.add(node);
    }

    /**
     * Reads the rows of one table: SELECT * with the criteria that use only this table and that
     * SOQL can hold; the other criteria are evaluated on the joined rows.
     */
    private List<Object[]> fetch(TableRef table, List<Database> conjuncts) throws Exception {
        // A term is pushed only when every column in it belongs to this table and the table is not
        // a sub-select.
        List<Database> pushed = new ArrayList<Database>();
        for (Database c : conjuncts) {
            if (!usesOnly(c, table) || table.isSubquery())
                continue;
            // a driver table's script takes the terms it has inputs for; all hold on its rows too
            if (SchemaTables.isOwnTable(table.getName())) {
                pushed.add(c);
                continue;
            }
            // For any other table, a probe SELECT with just this term is built into SOQL. The term
            // is pushed only when no clause is reported unsupported, and a build that throws keeps
            // it on the client side.
            QueryFilter probe = new QueryFilter(table);
            probe.setCondition((Expression) c);
            QueryMetadata soql = new QueryMetadata(connection, probe, true);
            try {
                soql.buildWhere();
                if (soql.getUnsupportedClauses().isEmpty())
                    pushed.add(c);
            } catch (Exception e) {
                // evaluated on the rows
            }
        }
        // the table alone, without the joins it heads in the query
        QueryFilter select = new QueryFilter(new TableRef(table.getName(), table.getAlias()));
        ExpressionList<FieldExpression> all = new ExpressionList<FieldExpression>();
        all.add(new AllColumnsRef());
        // and the fields of parent objects the query names (Account.Name)
        ExpressionList<Database> nodes = new ExpressionList<Database>();
        nodes.addAll(origin.getColumns());
        nodes.add(origin.getCondition());
        nodes.addAll(origin.getGroupBy());
        nodes.add(origin.getGroupBy().getExpression());
        nodes.addAll(origin.getOrderBy());
        // Dotted paths come from the select list, WHERE, GROUP BY, HAVING and ORDER BY of the
        // whole statement, not just from the pushed terms.
        for (Database node : nodes)
            addPaths(node, table, all);
        select.setColumns(all);
        if (!pushed.isEmpty())
            select.setCondition(ExpressionBuilder.combine(pushed, LogicalOperator.And));
        // The statement's parameters are reused, or an empty list when it has none.
        ParameterList params = stmt.getParameters() == null ? new ParameterList() : stmt.getParameters();
        // a derived table or view runs its query as a statement of its own
        StatementContext ctx = model.createQueryExecution(stmt, new SessionHolder(table.isSubquery() ? table.getSubquery() : select), params, null);
        // A sub-select runs through the model like a full statement; a plain table goes straight
        // to the data source.
        DataResult result = table.isSubquery() ? model.executeStatement(ctx, params, 0) : model.getDataSource().executeStatement(ctx, params, 0);
        List<Object[]> rows = new ArrayList<Object[]>();
        try {
            ColumnMeta[] cols = result.getColumns();
            // tableColumns gains this table's columns here, and run relies on this to advance
            // width and offsets.
            tableColumns.add(cols);
            while (result.next()) {
                Object[] row = new Object[cols.length];
                for (int i = 0; i < cols.length; i++)
                    row[i] = typed(result.getValue(i), cols[i].getType());
                rows.add(row);
            }
        } finally {
            result.close();
        }
        return rows;
    }

    private void addPaths(Database node, TableRef table, ExpressionList<FieldExpression> paths) {
        if (node instanceof OrderByItem)
            node = ((OrderByItem) node).getItem();
        // Only an exact ColumnRef, not a subclass, whose name has a dot after its first character
        // counts as a parent path. It must be bound to this table or be unqualified in a one-table
        // query. Example: Account.Name adds a ColumnRef named Account.Name once, with names
        // matched ignoring case.
        if (node instanceof ColumnRef && node.getClass() == ColumnRef.class && ((ColumnRef) node).getName().indexOf('.') > 0
            && (((ColumnRef) node).getTable() == table || ((ColumnRef) node).getTableAlias() == null && tables.size() == 1)) {
            for (FieldExpression path : paths) {
                if (path.getName().equalsIgnoreCase(((ColumnRef) node).getName()))
                    return;
            }
            paths.add(new ColumnRef(((ColumnRef) node).getName()));
        }
        for (Database child : ExpressionUtil.children(node))
            addPaths(child, table, paths);
    }

    /** True when every column of the node is of the table (and no sub-select is in it). */
    private boolean usesOnly(Database node, TableRef table) {
        // A sub-select anywhere in a term keeps it from being pushed.
        if (node instanceof SubqueryOperand)
            return false;
        if (node instanceof ColumnRef) {
            ColumnRef c = (ColumnRef) node;
            if (c.getTable() != null)
                return c.getTable() == table;
            // An unqualified column is accepted only when the query has one table. A qualifier is
            // compared, ignoring case, with the table's alias, or with its name when it has none.
            // Nodes without columns, such as literals, count as using only this table.
            return c.getTableAlias() == null ? tables.size() == 1 : c.getTableAlias().equalsIgnoreCase(table.getAlias() == null ? table.getName() : table.getAlias());
        }
        for (Database child : ExpressionUtil.children(node)) {
            if (!usesOnly(child, table))
                return false;
        }
        return true;
    }

    private static Object typed(Object value, int sqlType) {
        if (!(value instanceof String))
            return value;
        // Only strings are converted. BOOLEAN and BIT use Boolean.valueOf, where any text but true
        // in any case is false. Numeric types become BigDecimal after trimming, and text that is
        // not a number throws NumberFormatException.
        switch (sqlType) {
            case Types.BOOLEAN:
            case Types.BIT:
                return Boolean.valueOf((String) value);
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.SMALLINT:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.DECIMAL:
            case Types.NUMERIC:
                return new BigDecimal(((String) value).trim());
            default:
                return value;
        }
    }

    private static Object[] place(Object[] row, Object[] part, int offset) {
        // Copies part into row at offset and returns the same array, so callers pass a fresh or
        // cloned row.
        System.arraycopy(part, 0, row, offset, part.length);
        return row;
    }

    /** Nested-loop join of the rows so far with the rows of table t; LEFT keeps unmatched rows. */
    private List<Object[]> join(List<Object[]> left, List<Object[]> right, int t, JoinExpression join) throws Exception {
        List<Object[]> rows = new ArrayList<Object[]>();
        for (Object[] l : left) {
            boolean matched = false;
            for (Object[] r : right) {
                // Each candidate is a clone of the left row, so the matches of one left row do not
                // share an array; the condition sees later tables' slots as null.
                Object[] row = place(l.clone(), r, offsets[t]);
                if (join.getCondition() == null || isTrue(eval(join.getCondition(), row, null))) {
                    rows.add(row);
                    matched = true;
                }
            }
            // An unmatched left row of a LEFT join is kept with table t's slots still null; a null
            // join condition matches every pair.
            if (!matched && join.getJoinType() == JoinType.LEFT)
                rows.add(l.clone());
        }
        return rows;
    }

    private static boolean isTrue(Object value) {
        // Only Boolean.TRUE counts; null, FALSE and non-boolean values are not true.
        return Boolean.TRUE.equals(value);
    }

    /** Index of the column in a joined row. */
    private int indexOf(ColumnRef column) throws AuthException {
        for (int t = 0; t < tables.size(); t++) {
            TableRef table = tables.get(t);
            // A bound column matches only its own table; a qualified one, the table whose alias or
            // name equals the qualifier ignoring case; an unqualified one, any table. The first
            // table in order with a column of that name wins.
            if (column.getTable() != null ? column.getTable() != table : column.getTableAlias() != null
                && !column.getTableAlias().equalsIgnoreCase(table.getAlias()) && !column.getTableAlias().equalsIgnoreCase(table.getName()))
                continue;
            ColumnMeta[] cols = tableColumns.get(t);
            for (int i = 0; i < cols.length; i++) {
                if (cols[i].getName().equalsIgnoreCase(column.getName()))
                    return offsets[t] + i;
            }
        }
        throw new AuthException("", "Invalid column '" + column.getName() + "'.");
    }

    /** The SQL type of a select item. */
    private int typeOf(Database item) throws Exception {
        if (item instanceof ColumnRef)
            return columnType((ColumnRef) item);
        if (item instanceof FunctionExpression) {
            final FunctionExpression fn = (FunctionExpression) item;
            String name = fn.getName().toUpperCase();
            // Any name starting with COUNT is typed INTEGER.
            if (name.startsWith("COUNT"))
                return Types.INTEGER;
            // The type of the last argument is taken as the function's input type, since STDEV
            // carries a leading empty argument; with no arguments it is VARCHAR.
            final int argType = fn.getArguments().size() > 0 ? typeOf(fn.getArguments().get(fn.getArguments().size() - 1)) : Types.VARCHAR;
            if (name.equals("SUM")) {
                // SUM's result type comes from SumAggregate, evaluated once with an argument
                // reporting argType and a row context with no metadata; only its type is read.
                List<Argument> args = new ArrayList<Argument>();
                args.add(new Argument() {
                    public ResultValue evaluate(RowContext context) {
                        return new ResultValue(argType, 0, 0, 0);
                    }
                });
                return new SumAggregate(fn, args).evaluate(new RowContext() {
                    public java.sql.DatabaseMetaData getMetaData() {
                        return null;
                    }
                }).type;
            }
            if (name.equals("MIN") || name.equals("MAX"))
                return argType;
            if (ExpressionBuilder.isAggregateFunction(name))
                return Types.DOUBLE;
            // Other functions take their type id from the connection's function registry; an id of
            // -99 falls back to argType.
            int id = connection.getFunctionRegistry(origin).lookup(fn).getId();
            return id == -99 ? argType : id;
        }
        Value v = item.getValue();
        return v == null ? Types.VARCHAR : v.getSqlType();
    }

    private int columnType(ColumnRef column) throws AuthException {
        int index = indexOf(column);
        // Scans the tables from last to first for the first offset not above the index: with
        // offsets 0 and 5, index 7 is column 2 of table 1.
        for (int t = tables.size() - 1; t >= 0; t--) {
            if (index >= offsets[t])
                return tableColumns.get(t)[index - offsets[t]].getType();
        }
        return Types.VARCHAR;
    }

    /** The value of the node for a row; group is the rows of the group in an aggregate query. */
    private Object eval(Database node, Object[] row, List<Object[]> group) throws Exception {
        if (node instanceof ColumnRef)
            return row[indexOf((ColumnRef) node)];
        if (node instanceof ParenExpression)
            return eval(((ParenExpression) node).getInner(), row, group);
        if (node instanceof LogicalExpression) {
            LogicalExpression logical = (LogicalExpression) node;
            Object a = eval(logical.getLeft(), row, group);
            boolean and = logical.getOperator() == LogicalOperator.And;
            // Three-valued logic: AND stops at FALSE and OR stops at TRUE. Otherwise a null
            // operand makes the result null, else the left value is returned. Example: TRUE AND
            // null gives null, null AND FALSE gives FALSE.
            if (and ? Boolean.FALSE.equals(a) : isTrue(a))
                return a;
            Object b = eval(logical.getRight(), row, group);
            if (and ? Boolean.FALSE.equals(b) : isTrue(b))
                return b;
            return (a == null || b == null) ? null : a;
        }
        if (node instanceof UnaryExpression) {
            Object v = eval(((UnaryExpression) node).getOperand(), row, group);
            // Negates the operand and keeps null as null; any value other than TRUE negates to
            // TRUE.
            return v == null ? null : Boolean.valueOf(!isTrue(v));
        }
        if (node instanceof Comparison) {
            Comparison cmp = (Comparison) node;
            Object left = eval(cmp.getLeft(), row, group);
            Database right = cmp.getRight();
            boolean in = cmp.getOperator() == ComparisonOperator.IN || cmp.getOperator() == ComparisonOperator.NOT_IN;
            // a sub-select gives a list only to IN; to any other comparison its one value
            Object value = (right instanceof ValueList || in && right instanceof SubqueryOperand) ? list(right, row, group) : eval(right, row, group);
            return comparer.evaluate(left, value, cmp.getOperator());
        }
        if (node instanceof SubqueryOperand) {
            Object[] values = list(node, row, group);
            // A scalar sub-select gives its first row's value, or null when it returns no rows.
            return values.length == 0 ? null : values[0];
        }
        if (node instanceof FunctionExpression)
            return call((FunctionExpression) node, row, group);
        Value v = node.getValue();
        // Anything else is a literal whose data is returned; a node without a value gives null.
        return v == null ? null : v.getData();
    }

    private Object[] list(Database node, Object[] row, List<Object[]> group) throws Exception {
        if (node instanceof SubqueryOperand) {
            // Each sub-select runs once per evaluator. The typed values of its first column are
            // cached by operand, so later rows reuse them.
            Object[] values = subqueryValues.get(node);
            if (values == null) {
                ParameterList params = stmt.getParameters() == null ? new ParameterList() : stmt.getParameters();
                StatementContext ctx = model.createQueryExecution(stmt, new SessionHolder(((SubqueryOperand) node).getQuery()), params, null);
                DataResult result = model.executeStatement(ctx, params, 0);
                List<Object> found = new ArrayList<Object>();
                try {
                    while (result.next())
                        found.add(typed(result.getValue(0), result.getColumns()[0].getType()));
                } finally {
                    result.close();
                }
                values = found.toArray();
                subqueryValues.put((SubqueryOperand) node, values);
            }
            return values;
        }
        Database[] items = ((ValueList) node).getValues();
        Object[] values = new Object[items.length];
        // A literal list evaluates each item against the current row.
        for (int i = 0; i < values.length; i++)
            values[i] = eval(items[i], row, group);
        return values;
    }

    /** A function: an aggregate over the group, else the connection's function over the row. */
    private Object call(FunctionExpression fn, Object[] row, List<Object[]> group) throws Exception {
        String name = fn.getName().toUpperCase();
        ExpressionList<Database> args = fn.getArguments();
        // Aggregate names are computed over the group only in an aggregate query, where group is
        // not null; otherwise they are called through the registry like any function.
        if (group != null && ExpressionBuilder.isAggregateFunction(name)) {
            boolean distinct = name.equals("COUNT_DISTINCT");
            // the last argument is aggregated (STDEV takes a leading empty one)
            Database arg = args.size() > 0 ? args.get(args.size() - 1) : null;
            if (arg instanceof FunctionExpression && "DISTINCT".equalsIgnoreCase(((FunctionExpression) arg).getName())) {
                distinct = true;
                arg = ((FunctionExpression) arg).getArguments().get(0);
            }
            // With no argument, the result is the group's row count.
            if (arg == null)
                return Integer.valueOf(group.size());
            List<Object> values = new ArrayList<Object>();
            for (Object[] r : group) {
                Object v = eval(arg, r, null);
                // Nulls are skipped, and for DISTINCT so are values already collected (compared by
                // equals). COUNT returns how many remain; the other aggregates return null when
                // none remain.
                if (v != null && !(distinct && values.contains(v)))
                    values.add(v);
            }
            if (name.startsWith("COUNT"))
                return Integer.valueOf(values.size());
            if (values.isEmpty())
                return null;
            if (name.equals("MIN") || name.equals("MAX")) {
                Object best = values.get(0);
                for (Object v : values) {
                    // compareValues is negated for MIN, so best moves to smaller values; for MAX
                    // it moves to larger ones.
                    if (compareValues(v, best, true) * (name.equals("MIN") ? -1 : 1) > 0)
                        best = v;
                }
                return best;
            }
            BigDecimal total = BigDecimal.ZERO;
            // Values are summed as BigDecimal parsed from their text, so numbers of mixed Java
            // types add exactly.
            for (Object v : values)
                total = total.add(new BigDecimal(String.valueOf(v).trim()));
            if (name.equals("SUM"))
                return total;
            double mean = total.doubleValue() / values.size();
            if (name.equals("AVG"))
                return Double.valueOf(mean);
            // VAR, VARP, STDEV, STDEVP: of a sample, or of the population (P)
            int n = name.endsWith("P") ? values.size() : values.size() - 1;
            if (n == 0)
                return null;
            double squares = 0;
            for (Object v : values) {
                double d = new BigDecimal(String.valueOf(v).trim()).doubleValue() - mean;
                squares += d * d;
            }
            return Double.valueOf(name.startsWith("VAR") ? squares / n : Math.sqrt(squares / n));
        }
        Object[] values = new Object[args.size()];
        for (int i = 0; i < values.length; i++)
            values[i] = eval(args.get(i), row, group);
        // Non-aggregates evaluate all arguments on the row and pass them, with this evaluator as
        // the EvalContext, to the registry's function.
        return connection.getFunctionRegistry(origin).lookup(fn).evaluate(this, values);
    }
}
