package AlbeRix;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Stack;

/**
 * Streams the rows of a cursor as '^'-delimited CSV data, one row per call,
 * after a header line with the column names.
 */
class CsvRowWriter
{
    private final CommandContext context;
    private final RowReader rowCursor;
    private final ColumnMapping columnMapping;
    private final ArrayList<String> columnNames;
    private final boolean ignoreEmpty;
    
    private boolean headerWritten = false;
    private int rowsRead = 0;
    private int rowCount = 0;
    /**
     * Holds the bytes of the last row produced until popBuffer is called. While it is non-empty,
     * nextRow keeps returning the same bytes.
     */
    private final Stack<CsvBuffer> buffers = new Stack<CsvBuffer>();
    
    /**
     * Create a new CSV writer to this reader.
     */
    public CsvRowWriter(CommandContext context, RowReader rc) throws AuthException
    {
        // Save references
        this.context = context;
        rowCursor = rc;

        // Create a helper for managing the column mapping
        SessionHolder holder = (SessionHolder)context.getObject("query");
        ConnectionConfig config = (ConnectionConfig)context.getObject("connection");
        columnMapping = new ColumnMapping(rowCursor, holder, config);
        columnNames = buildColumns(holder);
        ignoreEmpty = StringUtil.equalsIgnoreCase(config.getProperty("EmptyValueBehavior"), "IgnoreEmptyValue");
    }

    private ArrayList<String> buildColumns(SessionHolder holder) throws AuthException
    {
        ArrayList<String> list = new ArrayList<String>();

        String tableName = holder.getQuery().getTableName();
        ColumnSet tableInfo = FieldUtils.getTableInfo(context, tableName);
        OperationType permissions = holder.getPermissions();

        // If the column is not readonly and not a pseudo-column, then add its name
        for (int i = 0; i < columnMapping.names.length; ++i)
        {
            ColumnMeta cMeta = columnMapping.columns[i];
            // A column that is neither mapped nor an expression is only validated and is left out
            // of the output.
            if (cMeta == null && columnMapping.expressions[i] == null)
            {
                // Validate the unknown column, which reports an error if it is invalid
                BaseCommand.validateColumn(tableName, tableInfo, columnMapping.names[i]);
            }
            else if (cMeta != null && StringUtil.toBoolean(cMeta.getAttribute("IsPseudoColumn"), false))
            {
                // We should not try to write pseudo-columns
            }
            else if (BaseCommand.isNotWritable(cMeta, permissions))
            {
                // Refuse attempts to write to immutable columns
                throw ErrorFactory.create("500", "The column '{0}' is readonly or not createable.", new Object[]{cMeta.getName()});
            }
            else
            {
                list.add(columnMapping.names[i]);
            }
        }
        
        return list;
    }

    public boolean hasMoreRows()
    {
        try
        {
            // Stays true while a buffer is pending, even after the cursor is exhausted. A
            // failure of the cursor counts as no more rows.
            return (buffers.size() > 0 || (rowCursor.size() > 0 && rowsRead < rowCursor.size()));
        }
        catch (AuthException ex)
        {
            return false;
        }
    }

    /**
     * Produces the next line (the header after a reset) and keeps it pending, so the next
     * nextRow call hands it out; a write failure is reported here.
     */
    public boolean next() throws AuthException
    {
        try
        {
            nextRow();
        }
        catch (IOException ex)
        {
            throw new AuthException("500", ex.getMessage(), ex);
        }
        return buffers.size() > 0;
    }

    public byte[] nextRow() throws IOException
    {
        try
        {
            CsvBuffer sb = new CsvBuffer();

            // If the header has not been written, write now
            if (!headerWritten)
            {
                for (int i = 0; i < columnNames.size(); ++i)
                {
                    sb.append(columnNames.get(i));
                    if (i < columnNames.size()-1)
                        sb.append("^");
                }

                headerWritten = true;
            }
            else
            {
                // Return the pending buffer again until it is popped
                if (buffers.size() > 0)
                {
                    return buffers.peek().toBytes();
                }

                // Write the data row, enclosed in quotes, with ^ delimiters
                rowCursor.next();
                ++rowsRead;
                ++rowCount;

                for (int i = 0; i < columnNames.size(); ++i)
                {
                    // The value index from the cursor is also used to look up
                    // columnMapping.columns.
                    int colIndex = rowCursor.indexOf(columnNames.get(i));
                    String colValue = rowCursor.valueAt(colIndex);
                    if (!StringUtil.isBlank(colValue))
                    {
                        colValue = BaseCommand.formatValue(columnMapping.columns[colIndex], colValue, null);
                    }
                    else if (!ignoreEmpty)
                    {
                        colValue = StringUtil.errorValue("#N/A");
                    }
                    // Every value is quoted, a quote inside it doubled (RFC 4180).
                    sb.append(StringUtil.escapeCsv(colValue, "^", true));
                    if (i < columnNames.size()-1)
                        sb.append("^");
                }
            }
            
            // Done parsing
            sb.append("\r\n");
            // Both the header and data rows are pushed, so popBuffer must be called before the
            // next new row can be produced.
            buffers.add(sb);
            return (sb.toBytes());
        }
        catch (AuthException ex)
        {
            throw new IOException(StringUtil.describe(ex));
        }
    }

    public int getRowCount()
    {
        return rowCount;
    }
    
    public void rewindRow(int previousOffset)
    {
        if (buffers.size() > 0)
            buffers.peek().seek(buffers.peek().seek(previousOffset));
    }
    
    public void popBuffer()
    {
        buffers.pop();
    }

    /**
     * rowsRead is not reset, so the cursor position is kept and only the header is written again.
     */
    public void reset()
    {
        headerWritten = false;
        rowCount = 0;
    }
}
