/*
 * SQL dialect for SQLite through the org.sqlite.JDBC driver. Booleans map to INTEGER and become 1
 * or 0, dates and times become formatted text, and identifiers are quoted with brackets. toSql
 * builds CREATE TABLE text: it copies the select list with DATEPART rewritten to strftime, and it
 * validates at most one constrained column, which must be an auto-increment integer. It then turns
 * that column's flag into a PRIMARY KEY AUTOINCREMENT clause and replaces boolean literals with
 * integer ones.
 */
package AlbeRix;

import java.sql.SQLException;
import java.sql.Time;
import java.sql.Types;
import java.text.SimpleDateFormat;

/**
 * SQLite dialect.
 */
class SqliteDialect extends SqlDialect {
	
	/**
	 * Timestamps and dates are written with milliseconds and a T separator; times are written as,
	 * e.g., 03:04:05.600.
	 */
	SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");

	/**
	 * One type map instance is shared by every dialect.
	 */
	private static final TypeMap typeMap = new SqliteTypeMap();

	public SqliteDialect() {
	}
	
	@Override
	public String getDriverClassName() {
		return "org.sqlite.JDBC";
	}

	@Override
	public TypeMap getTypeMap() {
		return typeMap;
	}
	
	@Override
	public int mapSqlType(int sqlType) {
		// treat boolean as integer
		if (sqlType == Types.BOOLEAN) {
			// Booleans are treated as INTEGER, which also lets BooleanLiteralRewriter spot boolean
			// literals.
			return Types.INTEGER;
		}
		
		return sqlType;
	}

	@Override
	public Object formatValue(Object obj, int type) throws SQLException {
		if (obj == null) {
			return null;
		}
		
		if ((type == Types.TIMESTAMP || type == Types.DATE) && obj instanceof java.util.Date) {
			// Dates and timestamps are stored as ISO-style text, e.g. "2020-01-02T03:04:05.600".
			return dateTimeFormat.format(obj);
		} else if (type == Types.TIME && obj instanceof Time) {
			return timeFormat.format(obj);
		} else if (type == Types.BOOLEAN && obj instanceof Boolean) {
			boolean b = (Boolean) obj;
			// true becomes 1 and false becomes 0 before the base class formats the value.
			obj = b ? 1 : 0;
		}
		
		return super.formatValue(obj, type);
	}
	
	@Override
	public boolean supportsTransactions() {
		return true;
	}

	@Override
	public boolean supportsStoredProcedures() {
		return false;
	}
	
	@Override
	public boolean supportsAutoIncrement() {
		return true;
	}
	
	@Override
	public boolean supportsCatalogs() {
		return false;
	}

	public String getIntegerTypeName() {
		return "integer";
	}
	
	@Override
	public String getIdentifierFormat() {
		return "[%s]";
	}
	
	@Override
	public String quoteIdentifier(String name) {
		// A name holding a bracket cannot be wrapped in brackets, so it is double-quoted with any
		// embedded quotes doubled. For example, a]b becomes "a]b", while Name becomes [Name]. A
		// null name formats as [null].
		if (!StringUtil.isEmpty(name) && (name.indexOf('[') != -1 || name.indexOf(']') != -1)) {
			name = StringUtil.replace(name, "\"", "\"\"");
			return "\"" + name + "\"";
		}

		return String.format(getIdentifierFormat(), name);
	}

	/**
	 * Create dialect of this database.
	 */
	@Override
	protected SqlDialect createDialect() {
		return new SqliteDialect();
	}

	protected String buildCreateTable(final SessionHolder create, final boolean withQuery) throws Exception {
		final SqlWriter write = SqlWriter.create(this.getTypeMap());
		write.setOptions(this.getWriterOptions());
		write.writeTarget(create.getTarget());
		ExpressionList select = null;
		// Select items are copied with top-level function calls rewritten; other expressions are
		// kept as they are.
		if (withQuery && create.getSelect() != null) {
			select = new ExpressionList();
			for (final SqlExpression expression : create.getSelect().getItems()) {
				if (expression instanceof FunctionExpression) {
					select.add(this.rewriteFunction((FunctionExpression)expression));
				} else {
					select.add(expression);
				}
			}
		}
		if (create.getColumnDefinitions() != null) {
			ColumnDefinition pkc = null;
			int autoIncrementCount = 0;
			for (final ColumnDefinition cd : create.getColumnDefinitions().getColumns()) {
				// A column with a constraint is the primary key candidate. It must be
				// auto-increment (406), the only one (407), and typed INTEGER or INT ignoring case
				// (408).
				if (cd.constraint != null && cd.constraint.length() > 0) {
					if (!cd.autoIncrement) {
						throw DialectErrors.create(406);
					}
					if (pkc != null) {
						throw DialectErrors.create(407);
					}
					final String dataTypeName = cd.dataType;
					if (!dataTypeName.equalsIgnoreCase("INTEGER") && !dataTypeName.equalsIgnoreCase("INT")) {
						throw DialectErrors.create(408);
					}
					pkc = cd;
				}
				// Auto-increment columns are counted over all columns, with or without a
				// constraint.
				if (cd.autoIncrement) {
					++autoIncrementCount;
				}
			}
			if (pkc != null) {
				// With a key column, a second auto-increment column fails (409). Without a key
				// column, the count is not checked.
				if (autoIncrementCount > 1) {
					throw DialectErrors.create(409);
				}
				// The flag moves into the constraint text and the type is renamed, so a key column
				// id INT becomes integer PRIMARY KEY AUTOINCREMENT.
				pkc.autoIncrement = false;
				pkc.constraint = "PRIMARY KEY AUTOINCREMENT";
				pkc.dataType = this.getIntegerTypeName();
			}
		}
		// Boolean literals are rewritten after the column checks and before the final target
		// write.
		final BooleanLiteralRewriter rewriter = new BooleanLiteralRewriter(this);
		rewriter.rewriteStatement(create);
		write.writeTarget(create.getTarget());
		if (select != null) {
			write.writeSelect(select);
		}
		return write.build();
	}
	
	@Override
	public String toSql(final SessionHolder create) throws Exception {
		return this.buildCreateTable(create, true);
	}

	/**
	 * Rewrite function. Replace known functions.
	 */
	private FunctionExpression rewriteFunction(final FunctionExpression df) {
		if (StringUtil.equalsIgnoreCase(df.getName(), "DATEPART")) {
			return this.rewriteDatePart(df);
		}

		return df;
	}

	/**
	 * Rewrite date part function as strftime.
	 */
	private FunctionExpression rewriteDatePart(final FunctionExpression df) {
		// Only two-argument calls are rewritten; others are returned unchanged.
		if (df.getArguments().size() != 2) {
			return df;
		}

		// The part name comes from the first argument's text, lowercased, so MM and mm map the
		// same way.
		final String part = ((Database)df.getArguments().get(0)).toString().toLowerCase();
		final Database expr = (Database)df.getArguments().get(1);
		String format = "";
		if (part.equals("year") || part.equals("yy") || part.equals("yyyy")) {
			format = "%Y";
		} else if (part.equals("month") || part.equals("mm") || part.equals("m")) {
			format = "%m";
		} else if (part.equals("day") || part.equals("dd") || part.equals("d")) {
			format = "%d";
		} else if (part.equals("hour") || part.equals("hh")) {
			format = "%H";
		} else if (part.equals("minute") || part.equals("mi") || part.equals("n")) {
			format = "%M";
		} else if (part.equals("second") || part.equals("ss") || part.equals("s")) {
			format = "%S";
		} else if (part.equals("week") || part.equals("wk") || part.equals("ww")) {
			format = "%W";
		} else if (part.equals("weekday") || part.equals("dw")) {
			format = "%w";
		}
		
		// Unknown part names leave the DATEPART call untouched.
		if (format.equals("")) {
			return df;
		}

		final ExpressionList args = new ExpressionList();
		args.add(new ValueOperand(ValueType.STRING, format));
		args.add(expr);

		// DATEPART(mm, d) becomes strftime('%m', d), keeping the original qualifier.
		return new FunctionExpression("strftime", df.getQualifier(), args);
	}
	
	/**
	 * Replaces non-null boolean literals with integer ones through the dialect's mapping and
	 * formatting. All other expressions go to the base rewriter.
	 */
	class BooleanLiteralRewriter extends ExpressionRewriter {

		private SqliteDialect dialect;

		public BooleanLiteralRewriter(final SqliteDialect dialect) {
			this.dialect = dialect;
		}

		@Override
		protected Database rewriteExpression(final Database et) throws Exception {
			if (et instanceof ValueOperand) {
				final ValueOperand d = (ValueOperand) et;
				if (d.isLiteral() && !d.isNull()) {
					Object val = null;
					final Value v = d.getValue();
					final int sqType = dialect.mapSqlType(FieldUtils.toSqlType(v.getType()));
					// mapSqlType turns BOOLEAN into INTEGER, so this branch catches boolean
					// literals. TRUE is replaced by an INTEGER literal built from formatValue,
					// which converts true to 1 first.
					if (sqType == FieldUtils.toSqlType(Types.INTEGER)) {
						if (v.getSqlType() == Types.BOOLEAN) {
							final Boolean bv = v.getBoolean(false);
							val = dialect.formatValue(bv, FieldUtils.toSqlType(v.getType()));
							return new ValueOperand(new Value(sqType, val, null));
						}
					}
				}
			}

			return super.rewriteExpression(et);
		}
	}

}
