/*
 * Query rewriter that makes column aliases unique within a SELECT. For each column whose alias
 * clashes, ignoring case and within the same table, with other columns, it rebuilds the column
 * with the clash count appended to the alias. It runs only on query statements, and any exception
 * is added to the shared errors list instead of being thrown.
 */
package AlbeRix;

import java.util.List;

final class UniqueAliasFixer extends QueryRewriter {

    public UniqueAliasFixer(MetaDataProvider metaDataProvider, List<Exception> errors) {
        super(QueryRewriteKind.FixUniqueAlias, metaDataProvider, errors);
    }

    @Override
    protected void visitStatement(QueryNode statement) {
        try {
            // The cast relies on isApplicable having limited statements to queries; any failure
            // here, in the cast or the rename, ends up in errors.
            fixSelect((QueryDefinition) statement);
        } catch (Exception e1) {
            errors.add(e1);
        }
    }

    @Override
    protected boolean isApplicable(QueryNode statement) {
        return isQuery(statement);
    }

    private static QueryDefinition fixSelect(QueryDefinition query) throws Exception {
        if (query instanceof QueryFilter) {
            var filter = (QueryFilter) query;
            var columns = filter.getColumns();
            filter.getWhere();
            filter.getGroupBy();
            filter.getHaving();
            filter.getOrderBy();
            filter.getLimit();
            filter.getOffset();
            filter.getDistinct();
            filter.getTop();
            filter.getUnion();
            // The list is changed in place and then set back on the filter.
            renameDuplicates(columns, filter.getTable());
            filter.setColumns(columns);
            return filter;
        }
        return query;
    }

    private static void renameDuplicates(ExpressionList<FieldExpression> columns, TableRef mainTable) throws Exception {
        if (columns == null) {
            return;
        }

        // Walking from the end means renamed later columns stop matching. Three unqualified
        // columns all aliased Name become Name, Name1 and Name2: index 2 counts two clashes, index
        // 1 then counts one, and index 0 counts none.
        for (int i = columns.size() - 1; i >= 0; --i) {
            FieldExpression column = columns.get(i);
            // Eligible columns are plain column references other than all-columns references, plus
            // function expressions; columns without an alias are never renamed.
            if (column instanceof ColumnRef
                    && !(column instanceof AllColumnsRef) || column instanceof FunctionExpression) {
                String alias = column.getAlias();
                int nCount = 0;
                if (alias != null) {
                    for (int j = 0; j < columns.size(); ++j) {
                        FieldExpression tCol = columns.get(j);
                        if (j != i && tCol.getAlias() != null) {
                            boolean isDuplicate = false;
                            if (alias.equalsIgnoreCase(tCol.getAlias())) {
                                // Aliases clash only in the same table scope. Two qualified
                                // columns compare their table aliases. A qualified column facing
                                // an unqualified one compares its table with the main table. Two
                                // unqualified columns with equal aliases always clash.
                                if (tCol.getTable() != null && column.getTable() != null) {
                                    isDuplicate = tCol.getTable().getAlias().equalsIgnoreCase(column.getTable().getAlias());
                                } else if (tCol.getTable() != null) {
                                    isDuplicate = tCol.getTable().getAlias().equalsIgnoreCase(mainTable.getAlias());
                                } else if (column.getTable() != null) {
                                    isDuplicate = column.getTable().getAlias().equalsIgnoreCase(mainTable.getAlias());
                                } else {
                                    isDuplicate = true;
                                }
                            }
                            if (isDuplicate) {
                                ++nCount;
                            }
                        }
                    }
                }
                if (nCount > 0) {
                    String postfix = alias + nCount;
                    // Each branch rebuilds the column with the new alias and copies the remaining
                    // parts; a column of none of these kinds is set back unchanged.
                    if (column instanceof ColumnRef) {
                        column = new ColumnRef(column.getTable(), column.getName(), postfix, column.getValue());
                    } else if (column instanceof ComputedColumn) {
                        column = new ComputedColumn(column.getName(), postfix, ((ComputedColumn) column).getExpression(), true, ((ComputedColumn) column).getParameters(), ((ComputedColumn) column).getDataType());
                    } else if (column instanceof FunctionExpression) {
                        column = new FunctionExpression(column.getName(), postfix, ((FunctionExpression) column).getExpression(), ((FunctionExpression) column).getParameters());
                    }
                    columns.set(i, column);
                }
            }
        }
    }
}
