package AlbeRix;

import java.util.ArrayList;

/** An INSERT or UPSERT statement: target table, column names and VALUES rows, or a SELECT. */
public class InsertStatement extends Criteria
{
    /**
     * This list is empty, not null, when no columns are named.
     */
    private final ArrayList<String> columnNames;
    private final ExpressionList<ValueList> rows;
    private final QueryFilter select;

    public InsertStatement(TableRef table, ArrayList<String> columnNames, ExpressionList<ValueList> rows, QueryFilter select)
    {
        setSource(table);
        this.columnNames = columnNames;
        this.rows = rows;
        this.select = select;
    }

    /** The named columns; empty when none are named. */
    public ArrayList<String> getColumnNames()
    {
        return this.columnNames;
    }

    public ExpressionList<ValueList> getRows()
    {
        return this.rows;
    }

    /** The SELECT of INSERT ... SELECT, else null. */
    public QueryFilter getSelect()
    {
        return this.select;
    }

    /** The texts of a VALUES row, one per named column. */
    public String[] valuesOf(ValueList row) throws AuthException
    {
        // With columns (a, b), a row of three values is refused; with no named columns every
        // non-empty row is refused.
        if (row.getValues().length != this.columnNames.size())
            throw new UserInputException("The number of values does not match the number of columns of " + getTableName() + ".");
        String[] values = new String[this.columnNames.size()];
        for (int i = 0; i < values.length; i++)
            values[i] = textOf(row.getValues()[i]);
        return values;
    }

    /** The text of a literal or bound parameter (null for NULL); other expressions are refused. */
    public static String textOf(Database value) throws AuthException
    {
        // Expressions such as a + 1 or function calls are refused here.
        if (!(value instanceof ValueOperand))
            throw new UserInputException("Only literal values and parameters can be given here: " + value + ".");
        // SQL NULL becomes a Java null, not the text "null".
        return ((ValueOperand)value).isNull() ? null : value.getValue().asString();
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("INSERT INTO ").append(getTable());
        if (this.columnNames.size() > 0)
            sb.append(" (").append(String.join(", ", this.columnNames)).append(")");
        // For INSERT ... SELECT only the select is printed, and rows are ignored.
        if (this.select != null)
            return sb.append(" ").append(this.select).toString();
        sb.append(" VALUES ");
        // Rows are separated by ", " after a single VALUES keyword.
        for (int i = 0; i < this.rows.size(); i++)
            sb.append(i > 0 ? ", " : "").append(this.rows.get(i));
        return sb.toString();
    }
}
