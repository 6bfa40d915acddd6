/*
 * Collects the schema and table name that a metadata query filters on by inspecting its
 * conditions; the statement, table, column and expression callbacks do nothing. Only equality
 * comparisons of a column reference with a string literal count. TABLE_NAME and TABLE_SCHEMA
 * always count, and tableType adds further columns for KEY_COLUMN_USAGE, ROUTINES, PARAMETERS and
 * proc. Each match overwrites the earlier value, so the last matching condition visited wins.
 * getSchema and getTable return null when nothing matched.
 */
package AlbeRix;

/**
 * The filter visitor class for metadata queries.
 * 
 *
 */

final class MetadataFilterVisitor implements SqlVisitor {
	
	private String schema;
	private String table;
	private final String tableType;
	
	public MetadataFilterVisitor() {
		// An empty table type matches none of the type-specific branches, so only TABLE_NAME and
		// TABLE_SCHEMA are recognised.
		this.tableType = "";
	}
	
	public MetadataFilterVisitor(final String tableType) {
		this.tableType = tableType;
	}
       
	@Override
	public void visitColumnRef(final Criteria criteria)
			throws AuthException {
	}

	@Override
	public void visitTableRef(final TableRef tableRef)
			throws AuthException {
	}

	@Override
	public void visitStatement(final SqlStatement statement) throws AuthException {
	}	

	/**
	 * @return the schema
	 */
	public String getSchema() {
		return this.schema;
	}
	
	/**
	 * @return the table
	 */
	public String getTable() {
		return this.table;
	}	
	
	
	@Override
	public void visitCondition(final Expression condition) throws AuthException {
		// Anything other than an equality comparison leaves schema and table unchanged.
		if (!(condition instanceof Comparison)) {
			return;
		}
		final Comparison compare = (Comparison)condition;
		if (compare.getOperator() != ComparisonOperator.EQUAL) {
			return;
		}
		// The left side must be a column reference and the right a string literal, and column
		// names are compared ignoring case.
		if (compare.getLeft() instanceof ColumnRef && compare.getRight().isLiteral()
				&& compare.getRight().getValue().getValueType() == ValueType.STRING
				&& StringUtil.equalsIgnoreCase("TABLE_NAME", compare.getColumnName())) {
			// The empty string is the fallback passed to getString.
			this.table = compare.getRight().getValue().getString("");
		} else if (compare.getLeft() instanceof ColumnRef && compare.getRight().isLiteral()
				&& compare.getRight().getValue().getValueType() == ValueType.STRING
				&& StringUtil.equalsIgnoreCase("TABLE_SCHEMA", compare.getColumnName())) {
			this.schema = compare.getRight().getValue().getString("");
		} else if (StringUtil.equalsIgnoreCase(this.tableType, "KEY_COLUMN_USAGE")) {
			// REFERENCED_TABLE_SCHEMA and CONSTRAINT_SCHEMA both fill schema, and
			// REFERENCED_TABLE_NAME fills table. When both schema columns are present, the one
			// visited later wins.
			if (compare.getLeft() instanceof ColumnRef && compare.getRight().isLiteral()
					&& compare.getRight().getValue().getValueType() == ValueType.STRING
					&& StringUtil.equalsIgnoreCase("REFERENCED_TABLE_SCHEMA", compare.getColumnName())) {
				this.schema = compare.getRight().getValue().getString("");
			} else if (compare.getLeft() instanceof ColumnRef && compare.getRight().isLiteral()
					&& compare.getRight().getValue().getValueType() == ValueType.STRING
					&& StringUtil.equalsIgnoreCase("REFERENCED_TABLE_NAME", compare.getColumnName())) {
				this.table = compare.getRight().getValue().getString("");
			} else if (compare.getLeft() instanceof ColumnRef && compare.getRight().isLiteral()
					&& compare.getRight().getValue().getValueType() == ValueType.STRING
					&& StringUtil.equalsIgnoreCase("CONSTRAINT_SCHEMA", compare.getColumnName())) {
				this.schema = compare.getRight().getValue().getString("");
			}
		} else if (StringUtil.equalsIgnoreCase(this.tableType, "ROUTINES")) {
			if (compare.getLeft() instanceof ColumnRef && compare.getRight().isLiteral()
					&& compare.getRight().getValue().getValueType() == ValueType.STRING
					&& StringUtil.equalsIgnoreCase("ROUTINE_SCHEMA", compare.getColumnName())) {
				this.schema = compare.getRight().getValue().getString("");
			}
		} else if (StringUtil.equalsIgnoreCase(this.tableType, "PARAMETERS")) {
			// SPECIFIC_NAME is stored as the table. So SPECIFIC_SCHEMA = 's' and SPECIFIC_NAME =
			// 'p' give schema s and table p.
			if (compare.getLeft() instanceof ColumnRef && compare.getRight().isLiteral()
					&& compare.getRight().getValue().getValueType() == ValueType.STRING
					&& StringUtil.equalsIgnoreCase("SPECIFIC_SCHEMA", compare.getColumnName())) {
				this.schema = compare.getRight().getValue().getString("");
			} else if (compare.getLeft() instanceof ColumnRef && compare.getRight().isLiteral()
					&& compare.getRight().getValue().getValueType() == ValueType.STRING
					&& StringUtil.equalsIgnoreCase("SPECIFIC_NAME", compare.getColumnName())) {
				this.table = compare.getRight().getValue().getString("");
			}
		} else if (StringUtil.equalsIgnoreCase(this.tableType, "proc")) {
			// The proc type is matched ignoring case, and only its db column is used, as the
			// schema.
			if (compare.getLeft() instanceof ColumnRef && compare.getRight().isLiteral()
					&& compare.getRight().getValue().getValueType() == ValueType.STRING
					&& StringUtil.equalsIgnoreCase("db", compare.getColumnName())) {
				this.schema = compare.getRight().getValue().getString("");
			}
		}
	} 
	
	@Override
	public void visitExpression(final SqlExpression e)
			throws AuthException {
	}

}
