package AlbeRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** SqliteDialect's DDL, quoting, values and DATEPART run on a real SQLite (org.xerial:sqlite-jdbc). */
public class SqliteDialectTest extends StandInFixture
{
    @Test
    public void queryColumnsMakeASqliteTableThatKeepsTheRows() throws Exception
    {
        SqliteDialect dialect = new SqliteDialect();
        // Each jdbc:sqlite::memory: connection is its own empty database, so no table here is seen
        // by another test.
        Connection sqlite = DriverManager.getConnection("jdbc:sqlite::memory:");
        try
        {
            // The second argument is empty here; ViewQueryTest passes extra connection settings in
            // the same place.
            Connection c = DmlTest.connect(sf, "");
            ResultSet rs = c.createStatement().executeQuery("SELECT Name, Amount, CloseDate, IsWon, CreatedDate FROM Opportunity");
            ResultSetMetaData meta = rs.getMetaData();
            ExpressionList<ColumnDefinition> columns = new ExpressionList<ColumnDefinition>();
            // The name holds both a double quote and a closing bracket. The expected DDL shows the
            // dialect switching such names to double quotes and doubling the inner quote: Row"Id]
            // becomes "Row""Id]", while plain names get [ ].
            ColumnDefinition key = new ColumnDefinition("Row\"Id]", "INT");
            key.autoIncrement = true;
            key.constraint = "PRIMARY KEY";
            columns.add(key);
            // Each result column becomes a ColumnDefinition typed by its JDBC type name. The
            // expected DDL below shows the SQLite types the dialect picks: text, numeric and
            // integer.
            for (int i = 1; i <= meta.getColumnCount(); i++)
                columns.add(new ColumnDefinition(meta.getColumnLabel(i), JDBCType.valueOf(meta.getColumnType(i)).getName()));
            String ddl = dialect.toSql(new SessionHolder(new CreateTableStatement(new TableRef(null, null, "Opp]Copy"), columns, null)));
            // The INT key marked auto-increment with PRIMARY KEY comes out as integer PRIMARY KEY
            // AUTOINCREMENT, which is the only form SQLite accepts for AUTOINCREMENT.
            assertEquals("CREATE TABLE \"Opp]Copy\" (\"Row\"\"Id]\" integer PRIMARY KEY AUTOINCREMENT, [Name] text, [Amount] numeric, [CloseDate] text, "
                + "[IsWon] integer, [CreatedDate] text)", ddl);
            // Running the DDL proves that SQLite accepts the quoting and the types, not just that
            // the text matches.
            sqlite.createStatement().execute(ddl);

            StringBuilder names = new StringBuilder();
            for (int i = 1; i <= meta.getColumnCount(); i++)
                names.append(i > 1 ? ", " : "").append(dialect.quoteIdentifier(meta.getColumnLabel(i)));
            // The key column is left out of the insert, so SQLite numbers the rows 1, 2, 3... in
            // insert order, as checked when they are read back.
            PreparedStatement insert = sqlite.prepareStatement("INSERT INTO " + dialect.quoteIdentifier("Opp]Copy") + " (" + names + ") VALUES (?, ?, ?, ?, ?)");
            List<List<Object>> written = new ArrayList<List<Object>>();
            while (rs.next())
            {
                List<Object> row = new ArrayList<Object>();
                for (int i = 1; i <= meta.getColumnCount(); i++)
                {
                    row.add(dialect.formatValue(rs.getObject(i), meta.getColumnType(i)));
                    insert.setObject(i, row.get(i - 1));
                }
                insert.executeUpdate();
                written.add(row);
            }
            c.close();
            // More than two rows ensures the key numbering and ordering are exercised beyond a
            // single row.
            assertTrue(written.size() > 2);
            // ORDER BY 1 sorts on the auto-increment key, which reproduces insert order.
            ResultSet back = sqlite.createStatement().executeQuery("SELECT " + dialect.quoteIdentifier("Row\"Id]") + ", " + names + " FROM "
                + dialect.quoteIdentifier("Opp]Copy") + " ORDER BY 1");
            for (int r = 0; r < written.size(); r++)
            {
                assertTrue(back.next());
                assertEquals(r + 1, back.getInt(1));
                for (int i = 0; i < written.get(r).size(); i++)
                {
                    // numeric affinity keeps 120000.00 as the integer 120000
                    Object w = written.get(r).get(i);
                    // Numbers are compared as doubles because SQLite may hand back a different
                    // Java number class than was written. Everything else is compared by its
                    // string form, so a null written reads back as "null" on both sides.
                    if (w instanceof Number)
                        assertEquals(((Number) w).doubleValue(), ((Number) back.getObject(i + 2)).doubleValue(), 0);
                    else
                        assertEquals(String.valueOf(w), String.valueOf(back.getObject(i + 2)));
                }
            }
        }
        finally
        {
            // Closing the connection discards the in-memory database.
            sqlite.close();
        }
    }

    @Test
    public void createTableAsSelectReadsTheSourceTable() throws Exception
    {
        SqliteDialect dialect = new SqliteDialect();
        Connection sqlite = DriverManager.getConnection("jdbc:sqlite::memory:");
        try
        {
            // The source table is made with plain SQL, so only the CREATE TABLE ... AS SELECT
            // below comes from the dialect.
            sqlite.createStatement().execute("CREATE TABLE Opps (Name text, CloseDate text, IsWon integer)");
            PreparedStatement insert = sqlite.prepareStatement("INSERT INTO Opps VALUES (?, ?, ?)");
            // Fractions .005 and .05 check millisecond padding. Row C is not won, so it must drop
            // out of the grouping.
            String[][] rows = { { "A", "2024-03-05 10:00:00.005", "1" }, { "B", "2024-04-01 10:00:00.05", "1" }, { "C", "2024-03-09 00:00:00", "0" },
                { "D", "2024-03-20 00:00:00", "1" } };
            for (String[] row : rows)
            {
                insert.setString(1, row[0]);
                // formatValue turns each Timestamp into ISO text, e.g. 2024-03-05 10:00:00.005
                // becomes 2024-03-05T10:00:00.005.
                insert.setObject(2, dialect.formatValue(java.sql.Timestamp.valueOf(row[1]), java.sql.Types.TIMESTAMP));
                insert.setString(3, row[2]);
                insert.executeUpdate();
            }
            SessionHolder select = SessionHolder.parse("SELECT DATEPART(month, CloseDate) AS m, COUNT(*) AS n, MAX(CloseDate) AS last FROM Opps "
                + "WHERE IsWon = true GROUP BY m ORDER BY m DESC");
            // getSelect hands the parsed SELECT to a CreateTableStatement with no column list, so
            // the dialect emits the AS SELECT form.
            sqlite.createStatement().execute(dialect.toSql(new SessionHolder(new CreateTableStatement(new TableRef(null, null, "Cols"), null, select.getSelect()))));
            ResultSet rs = sqlite.createStatement().executeQuery("SELECT * FROM Cols");
            StringBuilder got = new StringBuilder();
            while (rs.next())
                got.append(rs.getString(1)).append(' ').append(rs.getInt(2)).append(' ').append(rs.getString(3)).append(';');
            // Won rows are A and D in March and B in April. Month 04 has 1 row, max
            // 2024-04-01T10:00:00.050. Month 03 has 2 rows, and D's 2024-03-20 text sorts after
            // A's, so it is the MAX.
            assertEquals("04 1 2024-04-01T10:00:00.050;03 2 2024-03-20T00:00:00.000;", got.toString());
            // strftime('%f') yields seconds with three decimals, so 00.005 shows SQLite reads the
            // stored T-separated text as a time with its milliseconds intact.
            rs = sqlite.createStatement().executeQuery("SELECT strftime('%f', CloseDate) FROM Opps WHERE Name = 'A'");
            assertTrue(rs.next());
            assertEquals("00.005", rs.getString(1));
        }
        finally
        {
            sqlite.close();
        }
    }

    /**
     * Builds CREATE TABLE t over the given columns and returns the message of any exception toSql
     * throws, or null when the DDL builds.
     */
    private static String ddlError(SqliteDialect dialect, ColumnDefinition... columns)
    {
        ExpressionList<ColumnDefinition> list = new ExpressionList<ColumnDefinition>();
        for (ColumnDefinition c : columns)
            list.add(c);
        try
        {
            dialect.toSql(new SessionHolder(new CreateTableStatement(new TableRef(null, null, "t"), list, null)));
        }
        catch (Exception e)
        {
            return e.getMessage();
        }
        return null;
    }

    private static ColumnDefinition column(String name, String type, boolean autoIncrement, String constraint)
    {
        ColumnDefinition c = new ColumnDefinition(name, type);
        c.autoIncrement = autoIncrement;
        c.constraint = constraint;
        return c;
    }

    @Test
    public void datePartValuesAndKeyRules() throws Exception
    {
        SqliteDialect dialect = new SqliteDialect();
        // DATEPART becomes strftime in CREATE TABLE ... AS SELECT; an unknown part stays as written
        SessionHolder select = SessionHolder.parse("SELECT DATEPART(month, '2024-03-05T10:11:12') AS [m[onth], DATEPART(yy, '2024-03-05') AS y, "
            + "DATEPART(n, '2024-03-05T10:11:12') AS n, DATEPART(dw, '2024-03-05') AS w, DATEPART(quarter, '2024-03-05') AS q FROM Opportunity");
        String ddl = dialect.buildCreateTable(new SessionHolder(new CreateTableStatement(new TableRef(null, null, "Parts"), null, select.getSelect())), true);
        // month maps to %m, yy to %Y, n to %M (minutes) and dw to %w, while quarter is left as
        // DATEPART. The alias [m[onth] names the column m[onth, which gets double quotes because
        // it holds a bracket.
        assertEquals("CREATE TABLE [Parts] AS SELECT strftime('%m', '2024-03-05T10:11:12') AS \"m[onth\", strftime('%Y', '2024-03-05') AS [y], "
            + "strftime('%M', '2024-03-05T10:11:12') AS [n], strftime('%w', '2024-03-05') AS [w], DATEPART(quarter, '2024-03-05') AS [q] FROM [Opportunity]", ddl);
        Connection sqlite = DriverManager.getConnection("jdbc:sqlite::memory:");
        try
        {
            // Cutting at the quarter part also drops FROM [Opportunity]. SQLite then runs a
            // FROM-less SELECT that yields exactly one row, and it has no DATEPART function for
            // the rest.
            sqlite.createStatement().execute(ddl.substring(0, ddl.indexOf(", DATEPART(quarter")));
            ResultSet rs = sqlite.createStatement().executeQuery("SELECT * FROM [Parts]");
            assertTrue(rs.next());
            assertEquals("m[onth", rs.getMetaData().getColumnName(1));
            // 2024-03-05 is a Tuesday, so %w (Sunday = 0) gives 2; minute 11 comes from 10:11:12.
            assertEquals("03|2024|11|2", rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3) + "|" + rs.getString(4));
        }
        finally
        {
            sqlite.close();
        }
        // values: booleans become 1/0, times and timestamps ISO text, other values pass
        assertEquals(1, dialect.formatValue(Boolean.TRUE, java.sql.Types.BOOLEAN));
        // BOOLEAN maps to INTEGER, matching the integer type IsWon got in the first test's DDL.
        assertEquals(java.sql.Types.INTEGER, dialect.mapSqlType(java.sql.Types.BOOLEAN));
        // A fraction of .5 is written as three digits, .500.
        assertEquals("2024-03-05T10:11:12.500", dialect.formatValue(java.sql.Timestamp.valueOf("2024-03-05 10:11:12.5"), java.sql.Types.TIMESTAMP));
        assertEquals("10:11:12.000", dialect.formatValue(java.sql.Time.valueOf("10:11:12"), java.sql.Types.TIME));
        // A Character comes back as the one-character String "x", since a Character would not
        // equal "x".
        assertEquals("x", dialect.formatValue(Character.valueOf('x'), java.sql.Types.CHAR));
        assertEquals("[plain]", dialect.quoteIdentifier("plain"));
        // key rules of CREATE TABLE
        assertEquals("A column constraint is only supported on an auto-increment column.", ddlError(dialect, column("a", "INT", false, "PRIMARY KEY")));
        assertEquals("Only one primary key column is supported.", ddlError(dialect, column("a", "INT", true, "PRIMARY KEY"), column("b", "INT", true, "PRIMARY KEY")));
        // VARCHAR is refused for the auto-increment key, while INT passes in the first test and
        // INTEGER passes in the next check.
        assertEquals("The auto-increment primary key column must be of type INTEGER.", ddlError(dialect, column("a", "VARCHAR", true, "PRIMARY KEY")));
        // The INTEGER key passes the type rule, so the error comes from the second auto-increment
        // column, which has no constraint.
        assertEquals("Only one auto-increment column is supported.", ddlError(dialect, column("a", "INTEGER", true, "PRIMARY KEY"), column("b", "INT", true, null)));
    }
}
