package AlbeRix;

import java.util.ArrayList;
import java.util.List;

/** Runs a SQL statement through the driver's own engine on the connection; returns its rows. */
public class QueryRunner
{
  public static DataRow[] run(String sql, ConnectionConfig connection) throws AuthException
  {
    // The SQL is parsed first; parse errors surface from SessionHolder.parse.
    return run(SessionHolder.parse(sql), connection);
  }

  /** The rows of the parsed statement, values as text by column name. */
  public static DataRow[] run(SessionHolder query, ConnectionConfig connection) throws AuthException
  {
    DataAccess access = connection.getDataAccess();
    try {
      // Runs with flags 0.
      ExecutionContext statement = access.createStatement(new QueryInfo(query, 0));
      // no parameter list: parameters of the statement are bound already
      DataResult result = access.executeStatement(statement, null, 0);
      ColumnMeta[] columns = result.getColumns();
      List<DataRow> rows = new ArrayList<DataRow>();
      while (result.next()) {
        DataRow row = new DataRow();
        for (int i = 0; i < columns.length; i++) {
          Object value = result.getValue(i);
          // Values are stored as text via toString; SQL NULL stays null.
          row.add(columns[i].getName(), (value == null) ? null : value.toString());
        }
        rows.add(row);
      }
      result.close();
      access.finishStatement(statement);
      return rows.toArray(new DataRow[rows.size()]);
    } catch (AuthException e) {
      throw e;
    } catch (Exception e) {
      throw new AuthException("Salesforce", StringUtil.messageOf(e), e);
    }
  }
}
