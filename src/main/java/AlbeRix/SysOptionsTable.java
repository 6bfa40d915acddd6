/*
 * Presents each AdapterOption that has a value in AdapterSettings.instance as a Name/Value row of
 * the virtual table sys_options. defineColumns sets up the two columns, and buildOptionRows
 * indexes them for every row. fetchRows builds all rows first. When the query criteria is a single
 * column-to-value comparison, it filters those rows in memory; any other criteria returns every
 * row.
 */
package AlbeRix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * Read-only pseudo table which presents the option values
 * as name/value rows.
 */
class SysOptionsTable extends VirtualTable 
{
	public SysOptionsTable()
	{
		super("sys_options");
	}
	
	@Override
	public void defineColumns() throws Exception
	{
		// Index 0 holds the option name and index 1 its value, the positions makeRow fills.
		columns = new ColumnMeta[2];
		columns[0] = createColumn(0, "Name", 255);
		columns[1] = createColumn(1, "Value", 2000);
		
		super.defineColumns();
	}

	@Override
	public java.util.List<DataRow> fetchRows(ExecutionContext context, QueryDefinition q, TraceLogger importProgress)
	throws Exception
	{
		java.util.List<DataRow> rows = buildOptionRows();
		Expression criteria = q.getCriteria();
		if (criteria instanceof Comparison)
		{
			Comparison storeCriteria = (Comparison) criteria;
			
			// Filtering needs a column on the left, an operator text and a right operand;
			// otherwise control falls through and every row is returned.
			if (storeCriteria.getLeft() instanceof ColumnRef && 
				storeCriteria.getOperatorText() != null &&
				storeCriteria.getRight() != null)
			{
				// Restrict result by simple criteria.
				try
				{
					// Any failure while reading the value or filtering is rethrown as a
					// AuthException with the cause kept.
					String likeValue = storeCriteria.getRight().getValue().asString((String) null);
					// The right value is read with a null default, so with = a null value matches
					// no row.
					return filterRows(storeCriteria.getColumnName(), storeCriteria.getOperatorText(), 
						likeValue, rows);
				}
				catch (Exception e)
				{
                    // The exception is wrapped with an empty first argument and the message from
                    // StringUtil.describe, and the cause is kept.
                    throw new AuthException("", StringUtil.describe(e), e);
				}
			}
		}
		
		// Return all rows.
		return (rows);		
	}
	
	private static java.util.List<DataRow> filterRows(String colName, String operator, String likeValue,
			java.util.List<DataRow> sourceRows) throws AuthException
	{
		// Filter rows against LIKE or = operator.
		java.util.List<DataRow> result = new ArrayList<>();

		for (DataRow row : sourceRows)
		{
			String value = row.getValue(colName);
			// Rows with no value in the filtered column are dropped for any operator.
			if (value != null)
			{
				boolean valueMatches = false;
				// The operator name LIKE matches in any case, but = must match exactly; any other
				// operator, such as "<>", leaves every row unmatched and yields an empty list.
				if (operator.equalsIgnoreCase("LIKE"))
				{
					valueMatches = Wildcards.matches(value, StringUtil.convertLikePattern(likeValue));
				}
				else if (operator.equals("="))
				{
					// The comparison ignores case, so a value "ABC" matches criteria value "abc".
					valueMatches = value.equalsIgnoreCase(likeValue);
				}
				
				if (valueMatches)
				{
					result.add(row);
				}
			}
		}
		
		return (result);
	}

	private DataRow makeRow(HashMap colNames, String name, String value)
	throws Exception
	{
		Vector values = new Vector(colNames.size());
		// setSize pads the Vector with nulls, so set(0) and set(1) have slots to fill.
		values.setSize(colNames.size());
		values.set(0, name);
		values.set(1, value);
		
		return (new RecordRow(
			new Record("", new RowData(false, colNames, values, null)), 
			true));
	}
	
	private java.util.List<DataRow> buildOptionRows() throws Exception
	{
		ArrayList<DataRow> rows = new ArrayList<DataRow>();
		
		// This column-name index is shared by every row built below.
		HashMap colNames = indexColumns(getColumnNames(columns, null));
		
		AdapterOption[] validOptions = AdapterOption.values();
		if (validOptions != null)
		{
			for (int i = 0; i < validOptions.length; i++)
			{
				AdapterOption key = validOptions[i];
				Object optionValue = AdapterSettings.instance.getOption(key);
				// Options whose value is null produce no row, and values of types other than those
				// handled below are skipped as well.
				if (optionValue != null)
				{
					// Handle different option datatypes.
					if (optionValue instanceof String || optionValue instanceof Boolean || optionValue instanceof Integer)
					{
						// String, Boolean and Integer values use toString, so Boolean true becomes
						// "true".
						rows.add(makeRow(colNames, key.name(), 
							optionValue.toString()));
						
					}
                    else if(optionValue instanceof String[])
                    {
                        // Array entries are joined with commas and no spaces, so {"a","b"} gives
                        // "a,b" and an empty array gives an empty value.
                        StringBuffer sb = new StringBuffer();
                        
                        String[] options = (String[]) optionValue;
                        for (int optIndex = 0; optIndex < options.length; optIndex++)
                        {
                            if (optIndex != 0)
                            {
                                sb.append(",");
                            }
                            sb.append(options[optIndex]);
                        }
                                
                        rows.add(makeRow(colNames, key.name(), 
                            sb.toString()));
                    }
				}
			}
		}
		
		return (rows);
	}
}
