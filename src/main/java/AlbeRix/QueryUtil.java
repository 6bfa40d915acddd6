package AlbeRix;

import java.util.ArrayList;

/**
 * Static helpers for building and checking queries: alias and table resolution, literal quoting,
 * and detection of IN subqueries and special object names.
 */
public class QueryUtil {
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
     * Matches the filter's alias against each subquery column's name or alias and returns the
     * first column's alias; throws when nothing matches.
     */
    public static String resolveColumnAlias(QueryFilter ordering, FieldExpression filter) throws AuthException {
        ExpressionList<FieldExpression> column = ((QueryFilter) ordering.getTable().getSubquery()).getColumns();
        for (FieldExpression request : column) {
            String colum = filter.getAlias();
            if (StringUtil.isEqual(colum, request.getColumnName()) || StringUtil.isEqual(colum, request.getAlias())) {
                return request.getAlias();
            }
        }
        throw new AuthException("", "Column alias could not be resolved.");
    }

    public static boolean matchesColumn(String keyColumn, String objectAs, String column, String alias, ArrayList<String> preferencesColumns) {
        // A key column matches when its name equals the column and its alias equals the given
        // alias, or when it carries no explicit alias and is not in the preferences list.
        return StringUtil.isEqual(keyColumn, column) && (StringUtil.isEqual(objectAs, alias)
                || !preferencesColumns.contains(keyColumn.toLowerCase()) && StringUtil.isEqual(objectAs, keyColumn));
    }

    public static String applyCurrencyConversion(ColumnMeta tense, String key, boolean imageMetadata) throws AuthException {
        // Wraps the key only when the flag is set and the field metadata marks it as currency; a
        // null field or a missing property leaves the key unchanged.
        return imageMetadata && tense != null && StringUtil.toBoolean(tense.getProperty("iscurrency"), false)
                ? "convertCurrency(" + key + ")" : key;
    }

    /**
     * Wraps the value in single quotes and backslash-escapes each quote, so O'Brien becomes
     * 'O\'Brien'.
     */
    public static String quoteLiteral(String next, ComparisonOperator column) {
        StringBuilder sb = new StringBuilder();
        sb.append("'");
        for (int i = 0; i < next.length(); i++) {
            char c = next.charAt(i);
            // Backslashes are left alone for LIKE, so escape sequences in a pattern stay as
            // written; for every other operator a\b becomes 'a\\b'.
            if (c == '\\' && column != ComparisonOperator.LIKE || c == '\'') {
                sb.append('\\');
            }
            sb.append(c);
        }
        sb.append("'");
        return sb.toString();
    }

    public static boolean matchesField(JoinEntry pair, TableRef field, ArrayList<String> alias) {
        return matchesColumn(field.getName(), field.getAlias(), pair.table, pair.alias, alias);
    }

    public static boolean matchesAltField(JoinEntry pair, TableRef field, ArrayList<String> alias) {
        return matchesColumn(field.getName(), field.getAlias(), pair.refTable, pair.refAlias, alias);
    }

    public static boolean matchesReferenceField(JoinEntry pair, TableRef field, ArrayList<String> alias) {
        return matchesColumn(field.getName(), field.getAlias(), pair.main.getTable(), pair.main.getAlias(), alias);
    }

    public static boolean isPseudoColumn(ColumnSet schema, String next) throws AuthException {
        return schema.hasField(next) && StringUtil.isEqual(schema.getField(next).getProperty("ispseudocolumn"), "true");
    }

    public static boolean isExcludedObject(String key) {
        return StringUtil.isEqual(key, "formulas") || StringUtil.isEqual(key, "picklistvalues") || StringUtil.isEqual(key, "tablerelationships");
    }

    /**
     * Does nothing on "NoError". Otherwise it throws unless the flag is set, in which case the
     * object is collected instead.
     */
    public static void handleResult(ArrayList<Object> metadata, Object className, String table, String column, boolean filter) throws AuthException {
        if (!StringUtil.isEqual(column, "NoError"))
            if (!filter)
                throw new AuthException(table, column);
            else
                metadata.add(className);
    }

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
    public static boolean containsField(String stopName, Comparison rate) {
        boolean b = false;
        if (rate.getLeft() instanceof ColumnRef) {
            if (StringUtil.isEqual(stopName, ((ColumnRef) rate.getLeft()).getTableName())) {
                b = true;
            }
        } else if (rate.getLeft() instanceof QueryContext) {
            for (Database database : ((QueryContext) rate.getLeft()).getArguments()) {
                if (database instanceof ColumnRef && StringUtil.isEqual(stopName, ((ColumnRef) database).getTableName())) {
                    b = true;
                }
            }
        }
        return b;
    }

    public static String groupFieldName(String next, int row) {
        // Names up to 25 characters are kept as they are; longer ones become "GroupField" plus the
        // row number, so row 3 gives "GroupField3".
        return next.length() <= 25 ? next : "GroupField" + row;
    }

    /**
     * Collects the base physical table of the main table and of each join, with subqueries and
     * references unwrapped.
     */
    public static ExpressionList<TableRef> collectTables(QueryNode node) throws AuthException {
        ExpressionList<TableRef> tables = new ExpressionList<>();
        if (node.getTable() != null) {
            tables.add(resolveParentTable(node.getTable()));
        }
        if (node instanceof QueryFilter) {
            for (JoinExpression subject : ((QueryFilter) node).getJoins()) {
                TableRef grantType = resolveParentTable(subject.getTable());
                if (grantType != null) {
                    tables.add(grantType);
                }
            }
        }
        return tables;
    }

    public static String getTableName(QueryFilter filter) throws AuthException {
        return resolveParentTable(filter.getTable()).getName();
    }

    /**
     * Uses the column's own table when it is a direct one; a column bound to a reference or
     * subquery cannot be resolved and throws.
     */
    public static TableRef resolveTable(FieldExpression tableRef, TableRef alias) throws AuthException {
        TableRef table = tableRef.getTable();
        if (table != null) {
            if (table.isReference() || table.isSubquery()) {
                throw ErrorFactory.create("500", "Could not resolve the table for column: {0}", new Object[]{tableRef.getAlias()});
            }
            return table;
        }
        return findMainTable(alias);
    }

    /**
     * Follows subquery and reference links until it reaches a table that is neither. No depth
     * limit is applied, so a cyclic chain would not end.
     */
    public static TableRef resolveParentTable(TableRef event) throws AuthException {
        if (event.isSubquery()) {
            return resolveParentTable(event.getSubquery().getTable());
        } else if (event.isReference()) {
            return resolveParentTable(event.getReferencedTable());
        }
        return event;
    }

    /**
     * Unlike resolveParentTable, it stops at terminal tables and throws when the chain ends
     * without reaching a physical table.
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

    public static boolean isSpecialField(ConnectionConfig connection, String target, boolean equalsStar) throws AuthException {
        // Names ending in "__b" (case-insensitive) count as special right away. Otherwise the
        // resolved object name is checked against the fixed event list.
        boolean newUser = StringUtil.endsWith(target, "__b", false);
        if (!newUser) {
            for (String ev : eventTypeNames) {
                // The connection is cast to SessionContext2, so any other Connection type fails
                // here with a ClassCastException.
                if (StringUtil.isEqual(ev, BaseCommand.resolveObjectName(equalsStar, (ConnectionConfig) connection, target))){
                    return true;
                }
            }
            return newUser;
        }
        return newUser;
    }

    /**
     * Searches AND/OR and unary trees for an IN comparison whose right side is a subquery; null is
     * false.
     */
    public static boolean containsInClause(Expression healthUser) {
        if (healthUser == null) {
            return false;
        }
        if (healthUser instanceof LogicalExpression) {
            return containsInClause((Expression) ((LogicalExpression) healthUser).getLeft()) || containsInClause((Expression) ((LogicalExpression) healthUser).getRight());
        }
        if (healthUser instanceof UnaryExpression) {
            return containsInClause((Expression) ((UnaryExpression) healthUser).getOperand());
        }
        if (healthUser instanceof Comparison) {
            return ((Comparison) healthUser).getRight() instanceof SubqueryOperand && ((Comparison) healthUser).getOperator() == ComparisonOperator.IN;
        }
        return false;
    }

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

    public static boolean matchesTable(JoinEntry pair, TableRef table, ArrayList<String> duplicateNames) {
        return matchesField(pair, table, duplicateNames) || matchesAltField(pair, table, duplicateNames);
    }
}
