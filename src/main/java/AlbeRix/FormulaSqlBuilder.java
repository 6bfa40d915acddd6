/*
 * Renders parsed function expressions as query text, checking functions and columns against the
 * connection's metadata. appendAggregate writes one comma-separated select item into a shared
 * StringBuffer and gives each item except a bare COUNT() a generated alias. toSql and
 * appendOperand render scalar functions recursively. When omitUnsupported is set, an unknown
 * function, or an argument built from one, makes toSql return an empty string instead of throwing.
 */
package AlbeRix;

import java.util.ArrayList;

public class FormulaSqlBuilder
{
	private final ConnectionConfig connection;
	/**
	 * Shared by every appendAggregate call of this builder when aliases are generated.
	 */
	private final ArrayList<String> aliases = new ArrayList<>();
	private final boolean omitUnsupported;
	private final boolean expandNames;
	private final FormulaMapper formulaMapper;

	public FormulaSqlBuilder(ConnectionConfig connection, FormulaMapper formulaMapper, boolean omitUnsupported, boolean expandNames)
	{
		this.connection = connection;
		this.expandNames = expandNames;
		this.omitUnsupported = omitUnsupported;
		this.formulaMapper = formulaMapper;
	}

	public void appendAggregate(Criteria criteria, FunctionExpression fe, StringBuffer sb) throws AuthException
	{
		// Items after the first are separated by a comma.
		if (sb.length() > 0)
			sb.append(",");
		String functionName = fe.getName();
		ExpressionList params = fe.getParameters();
		boolean isBigObject = BigObjectUtils.isAggregateFunction(functionName);

		boolean firstPass = true;
		// COUNT(DISTINCT x) is SOQL's COUNT_DISTINCT(x)
		if (StringUtil.equalsIgnoreCase(functionName, "COUNT") && params.size() == 1 && params.get(0) instanceof FunctionExpression
				&& StringUtil.equalsIgnoreCase(((FunctionExpression) params.get(0)).getName(), "DISTINCT"))
		{
			functionName = "COUNT_DISTINCT";
			params = ((FunctionExpression) params.get(0)).getParameters();
		}
		// Start of this item, so the COUNT() test at the end looks at this item's text only.
		int start = sb.length();
		// Rejects unknown functions unless the name is MINDATE or a special picklist function;
		// MINDATE is written as MIN.
		if (!QueryUtil.isKnownObjectType(fe) && !StringUtil.equalsIgnoreCase(functionName, "MINDATE") && !PickListUtils.isSpecialFunction(functionName))
			throw ErrorFactory.create("500", "Unsupported function (" + fe.getName() + ").", new Object[0]);
		if (StringUtil.equalsIgnoreCase(functionName, "MINDATE"))
			sb.append("MIN");
		else
			sb.append(functionName);
		sb.append("(");
		// COUNT(*) counts the Id where it can be aggregated, else it is the plain COUNT()
		if (params.size() == 0 && StringUtil.equalsIgnoreCase(functionName, "COUNT"))
		{
			ColumnSet table = FieldUtils.getColumns(connection, QueryUtil.findMainTable(criteria.getTable()).getName());
			String idColumn = BaseCommand.getIdColumnNameFromTable(expandNames, table);
			if (table.hasColumn(idColumn) && BaseCommand.isAggregatable(table.getColumn(idColumn)))
				sb.append(BaseCommand.getColumnName(expandNames, table.getColumn(idColumn), idColumn));
		}
		// Every argument must be a FieldExpression; a FunctionExpression argument passes this
		// check and is rendered through toSql.
		for (Database param: (ExpressionList<Database>) params)
		{
			if (!(param instanceof FieldExpression))
				throw new SoapFaultException("Only column names may be specified as inputs for server side formulas.");
			FieldExpression fi = (FieldExpression) param;
			if (((param instanceof FunctionExpression)) && (StringUtil.equalsIgnoreCase(((FunctionExpression) param).getName(), "DISTINCT")))
				if ((!StringUtil.equalsIgnoreCase(functionName, "COUNT")) && (!StringUtil.equalsIgnoreCase(functionName, "COUNT_DISTINCT")))
					throw new AuthException("Distinct", functionName + " cannot be used with DISTINCT.");
			if ((fi instanceof FunctionExpression))
			{
				if (!firstPass)
					sb.append(",");
				firstPass = false;
				String nested = toSql((FunctionExpression) fi);
				// Here an omitted nested function is an error even when omitUnsupported is set.
				if (nested.length() == 0)
					throw ErrorFactory.create("500", "Unsupported function (" + fi.getName() + ").", new Object[0]);
				sb.append(nested);
			}
			else
			{
				if (!firstPass)
					sb.append(",");
				firstPass = false;
				TableRef table = QueryUtil.resolveTable(fi, criteria.getTable());
				// A column is resolved to its table, refused for big-object aggregates on special
				// fields, then mapped, validated and written by its internal name.
				if ((isBigObject) && (QueryUtil.isSpecialField(connection, table.getName(), expandNames)))
					throw ErrorFactory.create("500", "Big objects do not support aggregate functions", new Object[0]);
				String colName = formulaMapper.map(fi).name;
				ColumnSet columns = FieldUtils.getColumns(connection, table.getName());
				BaseCommand.validateColumn(table.getName(), columns, fi.getName());
				sb.append(BaseCommand.getInternalColumnName(expandNames, columns, colName));
			}
		}
		sb.append(")");
		// A bare COUNT() gets no alias; COUNT(Id) or SUM(Amount) gets a space and a unique alias
		// built from rsbexpr.
		if (!StringUtil.equalsIgnoreCase("COUNT()", sb.substring(start).trim()))
			sb.append(" ").append(StringUtil.uniqueName(aliases, "rsbexpr", true));
	}

	public String toSql(FunctionExpression fi) throws AuthException
	{
		boolean ok = QueryUtil.isKnownObjectType(fi);
		StringBuilder sb = new StringBuilder();
		// An unknown function yields an empty string when omitting, and an error otherwise.
		if ((!ok) && (omitUnsupported))
			return "";
		if (!ok)
			throw ErrorFactory.create("500", "Unsupported function (" + fi.getName() + ").", new Object[0]);
		sb.append(fi.getName()).append("(");
		// Arguments are joined by a comma and a space, so ROUND over a column and 2 renders as
		// ROUND(mapped column, 2).
		for (int i = 0; i < fi.getParameters().size(); i++)
		{
			if (i > 0)
				sb.append(", ");
			// an omitted argument omits the whole function
			if (!appendOperand(fi.getParameters().get(i), sb))
				return "";
		}
		sb.append(")");
		return sb.toString();
	}

	private boolean appendOperand(Database opd, StringBuilder sb) throws AuthException
	{
		// Nested functions recurse through toSql, columns are written by mapped name and values by
		// getValue; operands of any other type add no text.
		if ((opd instanceof FunctionExpression))
		{
			String nested = toSql((FunctionExpression) opd);
			sb.append(nested);
			if ((nested.length() == 0) && (omitUnsupported))
				return false;
			if (nested.length() == 0)
				throw ErrorFactory.create("500", "Unsupported function (" + ((FunctionExpression) opd).getName() + ").", new Object[0]);
		}
		else if ((opd instanceof ColumnRef))
			sb.append(formulaMapper.map((ColumnRef) opd).name);
		else if ((opd instanceof ValueOperand))
			sb.append(((ValueOperand) opd).getValue());
		return true;
	}

	public void append(QueryFilter query, FunctionExpression fe, StringBuffer sb) throws AuthException
	{
		// Delegates to appendAggregate, with the filter as the criteria.
		appendAggregate(query, fe, sb);
	}
}
