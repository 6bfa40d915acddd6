/*
 * Static, stateless helpers over a query tree's table references, join entries, columns and
 * conditions. Table lookups follow subquery and reference links down a chain. resolveParentTable
 * returns wherever that chain ends, findMainTable insists on a physical table, and collectTables,
 * getTables, getTableName and resolveTable build on these two. Join matching runs from
 * matchesTable through matchesField or matchesAltField, or from matchesReferenceField, into
 * matchesColumn, which holds the rule for aliases and duplicate names. The rest builds literal and
 * key text, classifies object names and scans condition trees, comparing names through
 * StringUtil.isEqual and so ignoring case.
 */
package AlbeRix;

import java.util.ArrayList;

public class QueryUtil {
    /**
     * Names that isSpecialField compares, ignoring case, with the resolved object name; a name
     * outside this list and without the __b ending is not special.
     */
    private static final String[] eventTypeNames = {
            "ApiEvent",
            "BulkApiResultEventStore",
            "IdentityProviderEventStore",
            "IdentityVerificationEvent",
            "LightningUriEvent",
            "ListViewEvent",
            "LoginAsEvent",
            "LoginEvent",
            "LogoutEvent",
            "PermissionSetEventStore",
            "RecordActionHistory",
            "ReportEvent",
            "UriEvent"
    };

    /**
     * Matches the column's alias against each subquery column's name or alias and returns the
     * first column's alias; throws when nothing matches.
     */
    public static String resolveColumnAlias(QueryFilter query, FieldExpression column) throws AuthException {
        // Subquery columns are tried in order, so when several match, the earliest one's alias is
        // returned.
        ExpressionList<FieldExpression> columns = query.getTable().getSubquery().getColumns();
        for (FieldExpression subqueryColumn : columns) {
            String alias = column.getAlias();
            if (StringUtil.isEqual(alias, subqueryColumn.getColumnName()) || StringUtil.isEqual(alias, subqueryColumn.getAlias())) {
                return subqueryColumn.getAlias();
            }
        }
        throw new AuthException("", "Column alias could not be resolved.");
    }

    /**
     * Worked: keyColumn Account, keyAlias Account, column account and alias a1 give true, because
     * the key's alias only repeats its name; once duplicateNames holds account, the same call
     * gives false. The list is searched with the lowercased key name, so its entries must be
     * lowercase to match.
     */
    public static boolean matchesColumn(String keyColumn, String keyAlias, String column, String alias, ArrayList<String> duplicateNames) {
        // A key column matches when its name equals the column and its alias equals the given
        // alias, or when it carries no explicit alias and is not in the duplicate names list.
        return StringUtil.isEqual(keyColumn, column) && (StringUtil.isEqual(keyAlias, alias)
                || !duplicateNames.contains(keyColumn.toLowerCase()) && StringUtil.isEqual(keyAlias, keyColumn));
    }

    /**
     * With enabled set and the column's iscurrency property reading true, yes or 1 in any case,
     * key Amount becomes convertCurrency(Amount); a null column, a missing or other property
     * value, or enabled false leaves the key unchanged.
     */
    public static String applyCurrencyConversion(ColumnMeta column, String key, boolean enabled) throws AuthException {
        return enabled && column != null && StringUtil.toBoolean(column.getProperty("iscurrency"), false)
                ? "convertCurrency(" + key + ")" : key;
    }

    /**
     * Puts a backslash before each single quote, and before each backslash unless the operator is
     * LIKE, where backslashes pass through for the pattern to use. Worked: it's gives 'it\'s'; a\b
     * gives 'a\\b', or 'a\b' under LIKE. A null value throws NullPointerException at
     * value.length().
     */
    public static String quoteLiteral(String value, ComparisonOperator operator) {
        StringBuilder sb = new StringBuilder();
        sb.append("'");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && operator != ComparisonOperator.LIKE || c == '\'') {
                sb.append('\\');
            }
            sb.append(c);
        }
        sb.append("'");
        return sb.toString();
    }

    /**
     * The table's name and alias act as the key side, and the entry's table and alias are the side
     * they are matched against.
     */
    public static boolean matchesField(JoinEntry entry, TableRef table, ArrayList<String> duplicateNames) {
        return matchesColumn(table.getName(), table.getAlias(), entry.table, entry.alias, duplicateNames);
    }

    /**
     * Same rule as matchesField, applied to the entry's ref table and ref alias.
     */
    public static boolean matchesAltField(JoinEntry entry, TableRef table, ArrayList<String> duplicateNames) {
        return matchesColumn(table.getName(), table.getAlias(), entry.refTable, entry.refAlias, duplicateNames);
    }

    /**
     * Same rule, applied to the table and alias of the entry's main expression.
     */
    public static boolean matchesReferenceField(JoinEntry entry, TableRef table, ArrayList<String> duplicateNames) {
        return matchesColumn(table.getName(), table.getAlias(), entry.main.getTable(), entry.main.getAlias(), duplicateNames);
    }

    /**
     * hasField is checked first, so getField is only reached for a field the set holds; the
     * property compares ignoring case, so TRUE also counts.
     */
    public static boolean isPseudoColumn(ColumnSet columns, String column) throws AuthException {
        return columns.hasField(column) && StringUtil.isEqual(columns.getField(column).getProperty("ispseudocolumn"), "true");
    }

    /**
     * The three names compare ignoring case; isView gives the same answer.
     */
    public static boolean isExcludedObject(String objectName) {
        return StringUtil.isEqual(objectName, "formulas") || StringUtil.isEqual(objectName, "picklistvalues") || StringUtil.isEqual(objectName, "tablerelationships");
    }

    /**
     * The else binds to the inner if. A message other than NoError, in any case, throws when
     * reportErrors is false and records the node in errors when it is true; NoError does nothing
     * either way.
     */
    public static void handleResult(ArrayList<Object> errors, Object node, String code, String message, boolean reportErrors) throws AuthException {
        if (!StringUtil.isEqual(message, "NoError"))
            if (!reportErrors)
                throw new AuthException(code, message);
            else
                errors.add(node);
    }

    /**
     * Case-insensitive scan of ObjectTypes.NAMES for the context's name, stopping at the first
     * match.
     */
    public static boolean isKnownObjectType(QueryContext context) {
        boolean meta = false;
        for (String s : ObjectTypes.NAMES) {
            if (StringUtil.isEqual(s, context.getName())) {
                meta = true;
                break;
            }
        }
        return meta;
    }

    /**
     * Whether the comparison uses a column of the named table. Checks the left side only: either a
     * plain column or the column arguments of a function-like context.
     */
    public static boolean containsField(String tableName, Comparison comparison) {
        // The argument loop does not stop early; one matching column argument is enough.
        boolean found = false;
        if (comparison.getLeft() instanceof ColumnRef) {
            if (StringUtil.isEqual(tableName, ((ColumnRef) comparison.getLeft()).getTableName())) {
                found = true;
            }
        } else if (comparison.getLeft() instanceof QueryContext) {
            for (Database argument : ((QueryContext) comparison.getLeft()).getArguments()) {
                if (argument instanceof ColumnRef && StringUtil.isEqual(tableName, ((ColumnRef) argument).getTableName())) {
                    found = true;
                }
            }
        }
        return found;
    }

    /**
     * Names up to 25 characters are kept. A longer name is replaced by a positional one, so a
     * 30-character name in row 3 gives GroupField3.
     */
    public static String groupFieldName(String name, int row) {
        return name.length() <= 25 ? name : "GroupField" + row;
    }

    /**
     * The node's own table comes first, resolved past subqueries and references. For a QueryFilter
     * each join's table follows in join order. A node without a table yields only its join tables,
     * or an empty list.
     */
    public static ExpressionList<TableRef> collectTables(QueryNode node) throws AuthException {
        ExpressionList<TableRef> tables = new ExpressionList<>();
        if (node.getTable() != null) {
            tables.add(resolveParentTable(node.getTable()));
        }
        if (node instanceof QueryFilter) {
            for (JoinExpression join : ((QueryFilter) node).getJoins()) {
                TableRef table = resolveParentTable(join.getTable());
                if (table != null) {
                    tables.add(table);
                }
            }
        }
        return tables;
    }

    /**
     * Name of the base table the filter reads from once subquery and reference links are followed.
     */
    public static String getTableName(QueryFilter filter) throws AuthException {
        return resolveParentTable(filter.getTable()).getName();
    }

    /**
     * A column that names its own table must point straight at it: a reference or subquery table
     * there throws a 500 error naming the column's alias. A column without a table falls back to
     * the first physical table under defaultTable.
     */
    public static TableRef resolveTable(FieldExpression column, TableRef defaultTable) throws AuthException {
        TableRef table = column.getTable();
        if (table != null) {
            if (table.isReference() || table.isSubquery()) {
                throw ErrorFactory.create("500", "Could not resolve the table for column: {0}", new Object[]{column.getAlias()});
            }
            return table;
        }
        return findMainTable(defaultTable);
    }

    /**
     * Follows subquery and reference links recursively and returns the first table that is
     * neither; unlike findMainTable, it does not require that table to be physical.
     */
    public static TableRef resolveParentTable(TableRef table) throws AuthException {
        if (table.isSubquery()) {
            return resolveParentTable(table.getSubquery().getTable());
        } else if (table.isReference()) {
            return resolveParentTable(table.getReferencedTable());
        }
        return table;
    }

    /**
     * Returns the first physical table on the chain. Walking stops at a terminal subquery or
     * reference, or at a table of any other kind, and then throws a 500 error.
     */
    public static TableRef findMainTable(TableRef rootTable) throws AuthException {
        if (rootTable.isPhysical()) {
            return rootTable;
        }
        if (rootTable.isSubquery() && !rootTable.isTerminal()){
            return findMainTable(rootTable.getSubquery().getTable());
        } else if (rootTable.isReference() && !rootTable.isTerminal()) {
            return findMainTable(rootTable.getReferencedTable());
        }
        throw ErrorFactory.create("500", "Could not resolve the main table.", new Object[0]);
    }

    /**
     * An object name ending in __b, in any case, is special at once. Otherwise the name is
     * resolved through BaseCommand.resolveObjectName with the nameMapping setting and compared,
     * ignoring case, with each event type name.
     */
    public static boolean isSpecialField(ConnectionConfig connection, String objectName, boolean nameMapping) throws AuthException {
        boolean bigObject = StringUtil.endsWith(objectName, "__b", false);
        if (!bigObject) {
            for (String eventType : eventTypeNames) {
                if (StringUtil.isEqual(eventType, BaseCommand.resolveObjectName(nameMapping, connection, objectName))){
                    return true;
                }
            }
            return bigObject;
        }
        return bigObject;
    }

    /**
     * Walks both sides of logical expressions and the operand of unary ones. Only a comparison
     * using IN with a subquery on its right counts, so IN over a value list gives false, as does a
     * null condition.
     */
    public static boolean containsInClause(Expression condition) {
        if (condition == null) {
            return false;
        }
        if (condition instanceof LogicalExpression) {
            return containsInClause(((LogicalExpression) condition).getLeft()) || containsInClause(((LogicalExpression) condition).getRight());
        }
        if (condition instanceof UnaryExpression) {
            return containsInClause((Expression) ((UnaryExpression) condition).getOperand());
        }
        if (condition instanceof Comparison) {
            return ((Comparison) condition).getRight() instanceof SubqueryOperand && ((Comparison) condition).getOperator() == ComparisonOperator.IN;
        }
        return false;
    }

    /**
     * Only a QueryNode has tables to collect; any other criteria gives a new empty list.
     */
    public static ExpressionList<TableRef> getTables(Criteria criteria) throws AuthException {
        if (criteria instanceof QueryNode) {
            return collectTables((QueryNode) criteria);
        }
        return new ExpressionList<TableRef>();
    }

    /** Static views (formulas, picklist values, table relationships) take only simple filters. */
    public static boolean isView(String objectName) {
        return isExcludedObject(objectName);
    }

    /**
     * True when the table matches either the entry's own side or its ref side.
     */
    public static boolean matchesTable(JoinEntry entry, TableRef table, ArrayList<String> duplicateNames) {
        return matchesField(entry, table, duplicateNames) || matchesAltField(entry, table, duplicateNames);
    }
}
