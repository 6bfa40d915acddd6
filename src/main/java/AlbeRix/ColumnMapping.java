package AlbeRix;

/**
 * Maps the columns of a temp table that feeds a DML statement to the fields of the target
 * object. The arrays have one entry per reader column.
 */
public class ColumnMapping
{
  /** Source column names. */
  public String[] names;
  /** The same array as names. */
  public String[] sourceColumns;
  /** API field names. */
  public String[] fieldNames;
  /** Target field metadata; null where the target has no such field. */
  public ColumnMeta[] columns;
  /** {relationshipName, keyField} for "Relationship.Key" columns, else null. */
  public String[][] relationships;
  /** Non-null where the statement gives an expression for the column (none for a temp-table source). */
  public Object[] expressions;
  /** The reader index of each column. */
  public int[] readerIndexes;

  public ColumnMapping(RowReader reader, SessionHolder query, ConnectionConfig connection) throws AuthException
  {
    boolean hasNameMapping = BaseCommand.usesNameMapping(connection);
    String table = BaseCommand.resolveObjectName(hasNameMapping, connection, query.getQuery().getTableName());
    ColumnSet target = SchemaHelper.getColumnSet(connection, table);

    int count = reader.getColumnCount();
    this.names = new String[count];
    // sourceColumns is the same array object as names, so a write through either one shows in
    // both.
    this.sourceColumns = this.names;
    this.fieldNames = new String[count];
    this.columns = new ColumnMeta[count];
    this.relationships = new String[count][];
    this.expressions = new Object[count];
    this.readerIndexes = new int[count];

    for (int i = 0; i < count; i++) {
      String name = reader.getColumnName(i);
      this.names[i] = name;
      this.readerIndexes[i] = i;
      // With no column set for the table, every column takes the else branch and its columns entry
      // stays null.
      if ((target != null) && (target.indexOf(name, null) > -1)) {
        this.columns[i] = target.getColumn(name);
        this.fieldNames[i] = BaseCommand.getColumnName(hasNameMapping, this.columns[i], name);
      } else {
        // "Relationship.KeyField" sets a lookup through the related object's key field
        int dot = name.indexOf('.');
        // Only the first dot splits, so "A.B.C" gives {"A", "B.C"}. A leading or trailing dot, as
        // in ".Key" or "Owner.", gives no relationship.
        if ((dot > 0) && (dot < name.length() - 1))
          this.relationships[i] = new String[] { name.substring(0, dot), name.substring(dot + 1) };
        // The field name stays the raw column name, since there is no target metadata to map it
        // through.
        this.fieldNames[i] = name;
      }
    }
  }
}
