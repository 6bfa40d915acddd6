/*
 * Simplifies a query's condition by dropping range comparisons on a column that another comparison
 * on the same column makes redundant. A composite query is split and each half is visited. A plain
 * query has its columns resolved and must have a condition tree that uses only one logical
 * operator, all And or all Or. Two passes then run, one over > and >= and one over < and <=. Each
 * pass flattens the leaf comparisons into a list, lets a ValueComparer drop one of each matching
 * pair, and rebuilds the tree from what is left; the second pass works on the first pass's result,
 * and the condition is written back only if a pass changed something.
 */
package AlbeRix;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

//You can set useColumnType to true when all column types can be got from tables' metadata; otherwise, the values are parsed for judging.
public class CombineCriteriaVisitor extends CriteriaVisitor {
    /**
     * Source of the table reference used by resolveColumnType; it is the Criteria given to the
     * constructor, not the query being visited, which visit names with a local of the same name.
     */
    private Criteria criteria;
    /**
     * When true, each pair is compared using the column's type from table metadata; when false,
     * -99 is passed and the type is worked out from the two values.
     */
    private boolean useColumnType;

    /**
     * Defaults useColumnType to false, so types are always worked out from the compared values.
     */
    public CombineCriteriaVisitor(CriteriaVisitor parent, List<java.lang.Exception> results, Criteria criteria) {
        this(parent, results, criteria, false);
    }

    public CombineCriteriaVisitor(CriteriaVisitor parent, List<java.lang.Exception> results, Criteria criteria, boolean useColumnType) {
        super(parent, results);
        this.criteria = criteria;
        this.useColumnType = useColumnType;
    }

    //Your condition expression must be simple: operators must be same; and the second parameter is just a value.
    @Override
    public void visit(Criteria definition, ExecutionState executionState) throws Exception {
        if (!(definition instanceof QueryDefinition))
            return;

        // The composite itself is not rewritten; both halves are visited with the same state, so
        // each nested query is simplified on its own.
        if (definition instanceof CompositeCriteria) {
            CompositeCriteria compositeDef =  (CompositeCriteria) definition;
            visit(compositeDef.getFirst(), executionState);
            visit(compositeDef.getSecond(), executionState);
            return;
        }

        QueryFilter criteria =  (QueryFilter) definition;

        criteria.accept(new ColumnResolver(this, results, executionState));
        Expression expression = criteria.getCondition();
        // A missing condition or a single comparison has nothing to merge with, so the query is
        // left as it is.
        if (expression == null || expression instanceof Comparison)
			return;
        LogicalOperator logicalOp = LogicalOperator.Unknown;
        // And is tried first; a tree that mixes operators, such as (a > 1 AND b > 2) OR c > 3,
        // fails both checks and stays Unknown.
        if (isCombinable(expression,LogicalOperator.And))
            logicalOp = LogicalOperator.And;
        else if (isCombinable(expression, LogicalOperator.Or))
            logicalOp = LogicalOperator.Or;

        //all operators must be same.
        if (logicalOp == LogicalOperator.Unknown)
            return;

        // Flat list of every leaf comparison in left-to-right order; after a pass it becomes the
        // whole new condition, so comparisons that were never merged must stay in it too.
        ArrayList<CriteriaEntry> criteriaEntries = new ArrayList<CriteriaEntry>();
        ArrayList<ComparisonOperator> ops = new ArrayList<ComparisonOperator>();
        //found operators between [bigger] and [bigger equal].
        boolean changed = false;
        // First pass handles lower bounds: for AND, a > 10 and a > 20 leaves a > 20; for OR it
        // leaves a > 10.
        ops.add(ComparisonOperator.BIGGER);
        ops.add(ComparisonOperator.BIGGER_EQUAL);
        if (collectComparisons(expression, ops, new BiggerCompare(), criteriaEntries, logicalOp, executionState))
        {
            // The rebuilt expression replaces the working one, so the upper-bound pass below runs
            // on the already reduced tree.
            expression = buildCombined(criteriaEntries, logicalOp);
            changed = true;
        }

        //found operators between [less than] and [less equal].
        criteriaEntries.clear();
        ops.clear();
        // Second pass handles upper bounds with the cleared list and operator set, e.g. a < 10 AND
        // a < 20 keeps only a < 10.
        ops.add(ComparisonOperator.SMALLER);
        ops.add(ComparisonOperator.SMALLER_EQUAL);
        if (collectComparisons(expression, ops, new SmallerCompare(), criteriaEntries, logicalOp,executionState))
        {
            expression = buildCombined(criteriaEntries, logicalOp);
            changed = true;
        }
        // The query's condition is replaced only if a pass dropped a comparison; otherwise the
        // original tree object stays in place.
        if (changed){
            criteria.setCondition(expression);
        }
    }

    /**
     * Returns true when every LogicalExpression in the tree uses logicalOp; leaves such as
     * comparisons always pass, so a tree with no logical node counts as combinable under both
     * operators.
     */
    private boolean isCombinable(Expression ex, LogicalOperator logicalOp){
        if (ex instanceof LogicalExpression){
            LogicalExpression le = (LogicalExpression) ex;
            if (logicalOp != le.getLogicalOperator())
                return false;
            if (le.getFirstOperand() instanceof Expression)
                if (!isCombinable(le.getFirstOperand(), logicalOp))
                    return false;
            if (le.getSecondOperand() instanceof Expression)
                if (!isCombinable(le.getSecondOperand(), logicalOp))
                    return false;
        }
        return true;
    }

    /**
     * Appends each leaf comparison to criteriaCmps in left-to-right order and returns true if at
     * least one same-column pair was settled by dropping one side. If the new comparison covers an
     * earlier entry, that entry is removed and the new one added; otherwise the new one is left
     * out.
     */
    private boolean collectComparisons(Database expression, ArrayList<ComparisonOperator> ops, ValueComparer compare, ArrayList<CriteriaEntry> criteriaCmps, LogicalOperator logicalOp, ExecutionState executionState)
    {
        boolean found = false;
        if (expression instanceof Comparison)
        {
            Comparison compareEx =  (Comparison) expression;
            String colName = null;
            ComparisonOperator op = compareEx.getOperator();
            // Stays true unless an earlier entry makes this comparison redundant, in which case it
            // is not added to the list.
            boolean update = true;

            //only a column compared with a value can be combined.
            CriteriaEntry criteriaEntry = null;
            // Only a ColumnRef on the left with an operator of this pass qualifies; a reversed
            // form such as 20 < a is kept but never merged.
            if (containsOperator(op,ops) && compareEx.getLeft() instanceof ColumnRef)
            {
                colName = ((ColumnRef) compareEx.getLeft()).getColumnName();
                if (compareEx.getRight() instanceof ValueOperand && compareEx.getRight().canEvaluate())
                {
                    //criteria contains column name.
                    criteriaEntry = new CriteriaEntry(compareEx, colName, true);

                    ComparisonOperator op2;
                    int columnType;
                    // Scans newest first and stops at the first entry for the same column whose
                    // comparison succeeds.
                    for (int i = criteriaCmps.size() - 1; i >= 0; i--)
                    {
                        CriteriaEntry entry = criteriaCmps.get(i);
                        // Entries that did not qualify (matched false) are never merged; column
                        // names are matched without regard to case.
                        if (!entry.isMatched() || !StringUtil.equalsIgnoreCase(colName, entry.getColumnName()))
                            continue;

                        op2 = entry.getCriterion().getOperator();
                        if (containsOperator(op2, ops))
                        {
                            // Any failure here, such as a NULL value, a string type or a column
                            // missing from metadata, is swallowed and the scan moves on to older
                            // entries; if none succeeds, both comparisons are kept.
                            try
                            {
                                boolean obsolete;
                                if (useColumnType)
                                    columnType = resolveColumnType(colName, executionState);
                                else
                                    columnType = -99;

                                // Called with the new comparison first and the older entry second:
                                // true removes the older entry, false leaves the new comparison
                                // out.
                                obsolete = compare.compare(compareEx, entry.getCriterion(), columnType, logicalOp);
                                if (obsolete)
                                    criteriaCmps.remove(i);
                                else
                                    update = false;
                                found = true;
                                break;
                            }
                            catch (Exception e)
                            {
                            }
                        }
                    }
                }
            }

            // Comparisons that don't qualify are stored unmatched, possibly with a null column
            // name, so they still appear in the rebuilt expression.
            if (update)
                criteriaCmps.add((criteriaEntry != null? criteriaEntry :new CriteriaEntry(compareEx, colName, false)));
        }
        else if (expression instanceof LogicalExpression)
        {
            LogicalExpression logicalEx =  (LogicalExpression) expression;
            // Both operands are always walked, with no short-circuit, because every leaf must
            // reach the list that replaces the whole condition.
            boolean first = collectComparisons(logicalEx.getFirstOperand(), ops, compare, criteriaCmps, logicalOp, executionState);
            boolean second = collectComparisons(logicalEx.getSecondOperand(), ops, compare, criteriaCmps, logicalOp, executionState);
            found = first || second;
        }

        return found;
    }

    //looks up the column's data type in the metadata of the criteria's table.
    private int resolveColumnType(String columnName, ExecutionState executionState) throws Exception {
        // Looks in the metadata of the constructor's table; if no column matches, the
        // AuthException thrown below is caught in collectComparisons and the pair is not combined.
        TableRef tableRef = criteria.getTableRef();
        ColumnMeta[] columns = executionState.getColumnMetas(tableRef.getCatalog(), tableRef.getSchema(), tableRef.getTableName());
        ColumnMeta colMeta;
        for (int i = 0; i < columns.length; i++)
        {
            colMeta = columns[i];
            if (StringUtil.equalsIgnoreCase(columnName, colMeta.getColumnName()))
				return columns[i].getDataType();
        }
        throw new AuthException("CombineCriteria", "The column meta is not found!");
    }

    private boolean containsOperator(ComparisonOperator op, ArrayList<ComparisonOperator> opSet)
    {
        for (int i = 0; i < opSet.size(); i++)
        {
            if (op == opSet.get(i))
				return true;
        }
        return false;
    }

    /**
     * Joins the surviving comparisons in list order with the single operator found by
     * isCombinable; the original nesting is not kept.
     */
    private Expression buildCombined(ArrayList<CriteriaEntry> comparisons, LogicalOperator op)
    {
        List<Database> expressions = new ArrayList<Database>();
        for (int i = 0; i < comparisons.size(); i++)
        {
            expressions.add(comparisons.get(i).getCriterion());
        }
        return ExpressionBuilder.combine(expressions, op);
    }

    /**
     * Holds the value comparison shared by both passes; subclasses only decide from its sign which
     * of the two comparisons survives.
     */
    abstract class ValueComparer
    {
        //test value type for judging value comparing.
        private int getCompareType(Value val1, Value val2) throws Exception {
            // Picks a type when metadata is not used: two NUMBER values compare as DECIMAL and two
            // DATETIME values as TIMESTAMP; otherwise the string forms are tried as numbers, then
            // as dates, e.g. "20" and "10.5" give DECIMAL.
            ValueType valType1 = val1.getType();
            ValueType valType2 = val2.getType();
            if (valType1 == ValueType.NUMBER && valType2 == ValueType.NUMBER)
                return java.sql.Types.DECIMAL;
            if (valType1 == ValueType.DATETIME && valType2 == ValueType.DATETIME)
                return java.sql.Types.TIMESTAMP;

            //when column type is not available, string values will be found as decimal or datetime accordingly.
            String valStr1 = val1.getString((String) null);
            String valStr2 = val2.getString((String) null);
            if (StringUtil.isNumeric(valStr1, true) && StringUtil.isNumeric(valStr2, true))
                return java.sql.Types.DECIMAL;
            try
            {
                DateParser.parse(valStr1);
                DateParser.parse(valStr2);
                return java.sql.Types.TIMESTAMP;
            }
            catch (Exception e)
            {
                // Strings that are neither both numeric nor both dates end here; the exception
                // reaches collectComparisons, which keeps both comparisons.
                throw new AuthException("Compare", "The value can't be compared!");
            }
        }

        //Judge whether sub criteria is covered by criteria.
        public abstract boolean compare(Comparison criteria, Comparison subCriteria, int columnType, LogicalOperator logicalOp) throws Exception;

        //columnType: -99 means unavailable.
        protected int compareValues(Database left, Database right, int columnType) throws Exception {
            // Returns negative, zero or positive as left's value is below, equal to or above
            // right's; operands that are not evaluable values, or that are NULL, throw.
            if (!(left instanceof ValueOperand) || !(right instanceof ValueOperand))
                throw new AuthException("Compare", "Not a SqlValueExpresion!");

            ValueOperand val1 =  (ValueOperand) left;
            ValueOperand val2 =  (ValueOperand) right;
            if (!val1.canEvaluate() || !val2.canEvaluate())
                throw new AuthException("Compare", "The value can't be evaluated!");
            Value value1 = val1.getValue();
            Value value2 = val2.getValue();
            if (value1.getType() == ValueType.NULL || value2.getType() == ValueType.NULL)
                throw new AuthException("Compare", "NULL value can't be evaluated!");

            if (columnType == -99) //-99 means unknown type.
				columnType = getCompareType(value1, value2);
            // Each type is read with its own accessor; DECIMAL goes through the string form into
            // BigDecimal, so "20" against "10.5" gives 1, and any other type, such as a string
            // type, throws.
            if (columnType == java.sql.Types.INTEGER || columnType == java.sql.Types.SMALLINT)
				return Integer.valueOf(value1.getInt(0)).compareTo(value2.getInt(0));
            else if (columnType == java.sql.Types.DECIMAL)
				return StringUtil.toBigDecimal(value1.getString((String) null), BigDecimal.ZERO).compareTo(StringUtil.toBigDecimal(value2.getString((String) null), BigDecimal.ZERO));
            else if (columnType == java.sql.Types.FLOAT)
				return Float.valueOf(value1.getFloat(0F)).compareTo(value2.getFloat(0F));
            else if (columnType == java.sql.Types.DOUBLE)
				return Double.valueOf(value1.getDouble(0D)).compareTo(value2.getDouble(0D));
            else if (columnType == java.sql.Types.DATE || columnType == java.sql.Types.TIME || columnType == java.sql.Types.TIMESTAMP)
				return value1.getDateTime((DateParser) null).compareTo(value2.getDateTime((DateParser) null));

            //string can't be compared!
            throw new AuthException("Compare", "Not Supported!");
        }
    }

    /**
     * Lower-bound rule, with criteria the newer comparison and subCriteria the older one; true
     * drops the older. Under AND the higher bound wins (a > 20 beats a > 10 and a >= 20); under OR
     * the lower one wins, and an equal value with the same operator drops the newer copy.
     */
    class BiggerCompare extends ValueComparer
    {
        //remove unnecessary criteria when criteria should have covered them.
        @Override
        public boolean compare(Comparison criteria, Comparison subCriteria, int columnType, LogicalOperator logicalOp) throws Exception {
            int btVal = compareValues(criteria.getRight(), subCriteria.getRight(), columnType);
            //filters are joined by AND.
            if (logicalOp == LogicalOperator.And)
            {
                if (btVal > 0)
					return true;

                //[column > 20] and [column >= 20]
                else if (btVal == 0)
                {
                    ComparisonOperator op1 = criteria.getOperator();
                    ComparisonOperator op2 = subCriteria.getOperator();
                    if (op1 == ComparisonOperator.BIGGER && op2 == ComparisonOperator.BIGGER_EQUAL)
						return true;
                    else if (op1 == ComparisonOperator.BIGGER_EQUAL && op2 == ComparisonOperator.BIGGER)
						return false;
                    else
						return false; //comparison operators are the same.
                }
                else
					return false;
            }
            //filters are joined by OR.
            else if (logicalOp == LogicalOperator.Or)
            {
                if (btVal > 0)
					return false;

                //[column > 20] or [column >= 20]
                else if (btVal == 0)
                {
                    ComparisonOperator op1 = criteria.getOperator();
                    ComparisonOperator op2 = subCriteria.getOperator();
                    if (op1 == ComparisonOperator.BIGGER && op2 == ComparisonOperator.BIGGER_EQUAL)
						return false;
                    else if (op1 == ComparisonOperator.BIGGER_EQUAL && op2 == ComparisonOperator.BIGGER)
						return true;
                    else
						return false; //comparison operators are the same.
                }
                else
					return true;
            }
            else
				throw new AuthException("Compare", "Not Supported!");
        }
    }

    /**
     * Upper-bound mirror of BiggerCompare: under AND the smaller bound wins (a < 10 beats a < 20,
     * and a < 20 beats a <= 20); under OR the larger one wins.
     */
    class SmallerCompare extends ValueComparer
    {
        //remove unnecessary criteria when criteria should have covered them.
        @Override
        public boolean compare(Comparison criteria, Comparison subCriteria, int columnType, LogicalOperator logicalOp) throws Exception {
            int btVal = compareValues(criteria.getRight(), subCriteria.getRight(), columnType);
            //filters are joined by AND.
            if (logicalOp == LogicalOperator.And)
            {
                if (btVal > 0)
					return false;

                    //[column < 20] and [column <= 20]
                else if (btVal == 0)
                {
                    ComparisonOperator op1 = criteria.getOperator();
                    ComparisonOperator op2 = subCriteria.getOperator();
                    if (op1 == ComparisonOperator.SMALLER && op2 == ComparisonOperator.SMALLER_EQUAL)
						return true;
                    else if (op1 == ComparisonOperator.SMALLER_EQUAL && op2 == ComparisonOperator.SMALLER)
						return false;
                    else
						return false; //comparison operators are the same.
                }
                else
					return true;
            }
            //filters are joined by OR
            else if (logicalOp == LogicalOperator.Or)
            {
                if (btVal > 0)
					return true;

                    // [column < 20] or [column <= 20]
                else if (btVal == 0)
                {
                    ComparisonOperator op1 = criteria.getOperator();
                    ComparisonOperator op2 = subCriteria.getOperator();
                    if (op1 == ComparisonOperator.SMALLER && op2 == ComparisonOperator.SMALLER_EQUAL)
						return false;
                    else if (op1 == ComparisonOperator.SMALLER_EQUAL && op2 == ComparisonOperator.SMALLER)
						return true;
                    else
						return false; //comparison operators are the same.
                }
                else
					return false;
            }
            else
				throw new AuthException("Compare", "Not Supported!");
        }
    }

    /**
     * One collected comparison; matched records whether it qualified for merging in the current
     * pass, and only matched entries are compared with later ones.
     */
    class CriteriaEntry
    {
        private Comparison criterion;
        private String columnName;
        private boolean matched;

        public CriteriaEntry(Comparison criterion, String columnName, boolean matched)
        {
            this.criterion = criterion;
            this.columnName = columnName;
            this.matched = matched;
        }

        public Comparison  getCriterion()
        {
            return criterion;
        }

        public String getColumnName()
        {
            return columnName;
        }

        public boolean isMatched()
        {
            return matched;
        }
    }
}
