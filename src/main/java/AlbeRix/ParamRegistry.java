package AlbeRix;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * The connection's in-memory tables: temp tables ("Account#TEMP", "Info#TEMP"), the result
 * table of the last bulk/DML statement, and named call parameters. Names ignore case.
 */
public class ParamRegistry {
  /** The table that receives one row per processed record or batch. */
  public static final String RESULT_TABLE = "LastResultInfo#TEMP";
  /** The parameters of the last stored-procedure call. */
  public static final String CALL_PARAMS = "CallParams";

  /**
   * Added by find when a bare name has no table of its own.
   */
  private static final String TEMP_SUFFIX = "#TEMP";

  /** One table: its columns and rows of values. */
  private static class Table {
    final ArrayList<ColumnMeta> columns = new ArrayList<ColumnMeta>();
    final ArrayList<List<String>> rows = new ArrayList<List<String>>();

    /**
     * Names in column order, the same order as the values of each row.
     */
    String[] columnNames()
    {
      String[] names = new String[this.columns.size()];
      for (int i = 0; i < names.length; i++)
        names[i] = this.columns.get(i).getName();
      return names;
    }

    /**
     * Matched ignoring case, first match wins; -1 when there is no such column.
     */
    int indexOf(String name)
    {
      for (int i = 0; i < this.columns.size(); i++) {
        if (this.columns.get(i).getName().equalsIgnoreCase(name))
          return i;
      }
      return -1;
    }
  }

  /** The result table's definition, as the DML commands redefine it. */
  public class ResultTable {
    public void setColumns(ColumnMeta[] columns)
    {
      // Both methods replace the result table, dropping its rows.
      ParamRegistry.this.createTable(RESULT_TABLE, columns);
    }

    public void createTable(ColumnMeta[] columns)
    {
      ParamRegistry.this.createTable(RESULT_TABLE, columns);
    }
  }

  /**
   * Keys are lower-cased names, so lookups ignore case; the same holds for params.
   */
  private final Hashtable<String, Table> tables = new Hashtable<String, Table>();
  private final Hashtable<String, Vector> params = new Hashtable<String, Vector>();

  private Table find(String name)
  {
    if (name == null)
      return null;
    // Example: "Account" is looked up as "account", then as "account#temp".
    Table t = this.tables.get(name.toLowerCase());
    // A name already ending in #TEMP, in any case, is not suffixed a second time.
    if ((t == null) && !name.toUpperCase().endsWith(TEMP_SUFFIX))
      t = this.tables.get((name + TEMP_SUFFIX).toLowerCase());
    return t;
  }

  private Table require(String name) throws AuthException
  {
    Table t = find(name);
    if (t == null)
      throw new AuthException("500", "The table '" + name + "' does not exist.");
    return t;
  }

  public synchronized boolean hasTable(String name)
  {
    return find(name) != null;
  }

  /** Creates (or redefines, dropping its rows) the table. */
  public synchronized void createTable(String name, ColumnMeta[] columns)
  {
    Table t = new Table();
    for (ColumnMeta c : columns)
      t.columns.add(c);
    // Stored under the name lower-cased as given, with no #TEMP added.
    this.tables.put(name.toLowerCase(), t);
  }

  public synchronized void dropTable(String name)
  {
    // Removes only the exact name; unlike find, the #TEMP form is not tried.
    this.tables.remove(name.toLowerCase());
  }

  /** Appends a row by column names; the table is made, and given the columns it lacks, as needed. */
  public synchronized void appendRow(String name, String[] columns, String[] values)
  {
    Table t = find(name);
    if (t == null) {
      t = new Table();
      // A new table is keyed by the name as given, not with #TEMP.
      this.tables.put(name.toLowerCase(), t);
    }
    ArrayList<String> row = new ArrayList<String>();
    // One null per existing column, so columns not named in this call read as null.
    for (int i = 0; i < t.columns.size(); i++)
      row.add(null);
    for (int i = 0; i < columns.length; i++) {
      int index = t.indexOf(columns[i]);
      if (index < 0) {
        // A new column is VARCHAR of size 0. Rows written before it are shorter than the column
        // list, which getRows pads with null.
        t.columns.add(new ColumnMeta(columns[i], java.sql.Types.VARCHAR, 0));
        row.add(null);
        index = t.columns.size() - 1;
      }
      // A name given twice in columns keeps the last value; values must be at least as long as
      // columns.
      row.set(index, values[i]);
    }
    t.rows.add(row);
  }

  /** A cursor over a snapshot of the table; an unknown table reads as empty. */
  public synchronized RowReader openReader(String name)
  {
    Table t = find(name);
    if (t == null)
      return new RowReader(new String[0], new ArrayList<List<String>>());
    // The row list is copied, so later appends do not reach the reader; the rows in it are the
    // same objects.
    return new RowReader(t.columnNames(), new ArrayList<List<String>>(t.rows));
  }

  public RowReader openTable(String name)
  {
    return openReader(name);
  }

  /** The rows of the table as named rows. */
  public synchronized DataRow[] getRows(String name)
  {
    Table t = find(name);
    if (t == null)
      return new DataRow[0];
    String[] names = t.columnNames();
    DataRow[] result = new DataRow[t.rows.size()];
    for (int r = 0; r < result.length; r++) {
      List<String> values = t.rows.get(r);
      DataRow row = new DataRow();
      for (int i = 0; i < names.length; i++)
        row.add(names[i], (i < values.size()) ? values.get(i) : null);
      result[r] = row;
    }
    return result;
  }

  public DataRow[] queryTable(String name)
  {
    return getRows(name);
  }

  /** The columns of the result table (a copy the caller may extend). */
  public synchronized List<ColumnMeta> getColumns()
  {
    Table t = find(RESULT_TABLE);
    // A copy, so the caller's changes leave the table's columns as they are.
    return (t == null) ? new ArrayList<ColumnMeta>() : new ArrayList<ColumnMeta>(t.columns);
  }

  public ResultTable getResultTable()
  {
    return new ResultTable();
  }

  public ResultTable getSchema()
  {
    return new ResultTable();
  }

  /** Appends a row of values in column order. */
  public synchronized void insertRow(String name, Vector values) throws AuthException
  {
    // Values are added as given; their count is not checked against the columns.
    Table t = require(name);
    ArrayList<String> row = new ArrayList<String>();
    for (Object v : values)
      row.add((v == null) ? null : v.toString());
    t.rows.add(row);
  }

  public void addRow(String name, Vector values) throws AuthException
  {
    insertRow(name, values);
  }

  /** Appends a row whose values are taken by column name. */
  public synchronized void insertRow(String name, DataRow values) throws AuthException
  {
    Table t = require(name);
    ArrayList<String> row = new ArrayList<String>();
    for (ColumnMeta c : t.columns)
      row.add(values.get(c.getName()));
    t.rows.add(row);
  }

  public void putRow(String name, DataRow values) throws AuthException
  {
    insertRow(name, values);
  }

  /** The result table of a Bulk API v1 load or query: one row per record, or per batch. */
  public static ColumnMeta[] bulkResultColumns()
  {
    // Nine columns, each VARCHAR of size 255.
    String[] names = { "Success", "Code", "ErrorCode", "ErrorMessage", "RowsAffected", "BatchId", "JobId", "ObjectName", "Id" };
    ColumnMeta[] columns = new ColumnMeta[names.length];
    for (int i = 0; i < names.length; i++)
      columns[i] = new ColumnMeta(names[i], java.sql.Types.VARCHAR, 255);
    return columns;
  }

  /** A writer of rows into a new result table (the status rows of a bulk query). */
  public synchronized ResultTableWriter getResultWriter()
  {
    // Redefines the result table first, so rows of an earlier statement are gone.
    createTable(RESULT_TABLE, bulkResultColumns());
    return new ResultTableWriter() {
      public void writeRow(Vector row) throws AuthException
      {
        // Goes through the synchronized insertRow of the registry.
        insertRow(RESULT_TABLE, row);
      }
    };
  }

  // named parameters

  public synchronized boolean hasParam(String name)
  {
    // Parameter names ignore case like table names, but no #TEMP form is tried.
    return this.params.containsKey(name.toLowerCase());
  }

  public synchronized void addParam(String name, Vector values)
  {
    this.params.put(name.toLowerCase(), values);
  }

  public synchronized void removeParam(String name)
  {
    this.params.remove(name.toLowerCase());
  }

  /** Clears the named parameters. */
  public synchronized void initialize()
  {
    // Only parameters are cleared; tables and their rows are kept.
    this.params.clear();
  }
}
