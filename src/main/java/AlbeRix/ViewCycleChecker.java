/*
 * Flags a query whose tables name a view of any given schema proxy. check resets the flag and
 * walks the statement's tables, and hasCycle reads the result, so hasCycle reflects only the last
 * check call.
 */
package AlbeRix;

import java.util.List;

/**
 * Finds queries that refer to views of the given schema proxies. checkViews looks at the
 * tables of the query itself, checkNested also at the tables of its nested queries.
 */
public class ViewCycleChecker {
    private final boolean checkViews;
    private final boolean checkNested;
    private boolean cycle;

    public ViewCycleChecker(boolean checkViews, boolean checkNested) {
        this.checkViews = checkViews;
        this.checkNested = checkNested;
    }

    public void check(List<SchemaProxy> proxies, SessionHolder query) throws Exception {
        // A null query or statement leaves the flag false.
        cycle = false;
        Criteria statement = query == null ? null : query.getStatement();
        if (statement != null)
            checkTables(proxies, statement.getTables());
    }

    public boolean hasCycle() {
        return cycle;
    }

    private void checkTables(List<SchemaProxy> proxies, ExpressionList<TableRef> tables) throws Exception {
        for (TableRef table : tables) {
            // The search stops at the first view found; only a view match sets the flag, so
            // checkNested alone decides just whether nested tables are searched.
            if (checkViews && isView(proxies, table)) {
                cycle = true;
                return;
            }
            if (checkNested && table.getSubquery() != null) {
                checkTables(proxies, table.getSubquery().getTables());
                if (cycle)
                    return;
            }
        }
    }

    private static boolean isView(List<SchemaProxy> proxies, TableRef table) throws Exception {
        if (table.getName() == null)
            return false;
        for (SchemaProxy proxy : proxies) {
            // Names are compared ignoring case within the table's schema; a proxy that returns
            // null names is skipped, and a table without a name never matches.
            String[] names = proxy.getViewNames(table.getSchema());
            if (names == null)
                continue;
            for (String name : names) {
                if (table.getName().equalsIgnoreCase(name))
                    return true;
            }
        }
        return false;
    }
}
