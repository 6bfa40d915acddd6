/*
 * Opens JDBC connections through DmlTest.connect on sf and checks that SQL goes out as SOQL and
 * comes back as rows. Besides the answers, sf records the queries it was sent and the cursor
 * locators it gave out; tests read these as evidence of the SOQL shape or, compared before and
 * after, as a count of round trips. rows() flattens a result set into "v1|v2" texts, so one list
 * assert checks every value and the row order at once. The cases cover joins, aggregates, error
 * messages, paging, a table that needs an OrderId filter, and RAND per row.
 */
package AlbeRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** SQL typed by a JDBC caller goes out as SOQL (query, queryMore) and comes back as rows. */
public class SelectTest extends StandInFixture
{
    /** The rows as "v1|v2|..." texts. */
    static List<String> rows(ResultSet rs) throws SQLException
    {
        // JDBC columns are 1-based, hence i from 1; a null value is appended as the text "null",
        // as in "Blue Sky Partners|null".
        List<String> rows = new ArrayList<String>();
        int n = rs.getMetaData().getColumnCount();
        while (rs.next()) {
            StringBuilder b = new StringBuilder();
            for (int i = 1; i <= n; i++)
                b.append(i > 1 ? "|" : "").append(rs.getString(i));
            rows.add(b.toString());
        }
        return rows;
    }

    static List<String> query(Connection c, String sql) throws SQLException
    {
        Statement st = c.createStatement();
        // rows() reads the whole result set before the finally closes the statement.
        try {
            return rows(st.executeQuery(sql));
        } finally {
            st.close();
        }
    }

    @Test
    public void selectsRowsThroughSoql() throws Exception
    {
        Connection c = DmlTest.connect(sf, "");
        try {
            assertEquals(Arrays.asList("Acme Corporation|250000000"), query(c,
                "SELECT Name, AnnualRevenue FROM Account WHERE Industry = 'Technology' AND AnnualRevenue > 20000000"));
            assertEquals(Arrays.asList("Brown|Acme Corporation", "Jones|Acme Corporation", "Smith|Acme Corporation"), query(c,
                "SELECT LastName, Account.Name FROM Contact WHERE Account.Name LIKE 'acme%' ORDER BY LastName"));
            // There is no ORDER BY here, so the expected order is the order the rows come back in,
            // unlike the sorted list above.
            assertEquals(Arrays.asList("Smith|Acme Corporation", "Jones|Acme Corporation", "Brown|Acme Corporation"), query(c,
                "SELECT c.LastName, a.Name FROM Contact c INNER JOIN Account a ON c.AccountId = a.Id WHERE a.Name LIKE 'acme%'"));
            // parent to children: a sub-select over the child relationship; an account without contacts keeps one row
            assertEquals(Arrays.asList("Stark Energy|Anderson", "Stark Energy|Thomas", "Blue Sky Partners|null"), query(c,
                "SELECT a.Name, c.LastName FROM Account a LEFT JOIN Contact c ON c.AccountId = a.Id WHERE a.Name IN ('Stark Energy', 'Blue Sky Partners')"));
            // The LEFT JOIN becomes a child sub-select over Account.Contacts that also asks for
            // Contact.Id; the last query is passed as the message so a failure shows what was
            // sent.
            assertTrue(sf.getLastQuery(), sf.getLastQuery().contains("( SELECT Contact.LastName, Contact.Id FROM Account.Contacts )"));
            assertEquals(Arrays.asList("Stark Energy", "Umbrella Health", "Acme Corporation"), query(c,
                "SELECT Name FROM Account ORDER BY AnnualRevenue DESC LIMIT 3"));

            Statement st = c.createStatement();
            // The alias "total" becomes the column label and COUNT gives an INTEGER column; the
            // null Industry group sorts first, giving "null|1".
            ResultSet rs = st.executeQuery("SELECT Industry, COUNT(Id) AS total FROM Account GROUP BY Industry ORDER BY Industry");
            ResultSetMetaData md = rs.getMetaData();
            assertEquals("total", md.getColumnLabel(2));
            assertEquals(Types.INTEGER, md.getColumnType(2));
            assertEquals(Arrays.asList("null|1", "Energy|1", "Healthcare|1", "Manufacturing|2", "Technology|2"), rows(rs));
            assertTrue(sf.getLastQuery(), sf.getLastQuery().contains("GROUP BY Industry"));
            st.close();
        } finally {
            c.close();
        }
    }

    @Test
    public void errorsNameTheColumnFunctionOrParameter() throws Exception
    {
        Connection c = DmlTest.connect(sf, "");
        // Each pair is SQL and the exact message expected. The arity messages differ by function:
        // SQRT takes one, ATAN2 two, PI none, INDEXOF two or three. The last case shows an unknown
        // column is caught inside a function call too.
        String[][] cases = { { "SELECT Name, Foo FROM Account", "Invalid column 'Foo'." },
            { "SELECT Id FROM Account WHERE Id = @nm", "Missing required parameter(s): @nm" },
            { "SELECT SQRT(NumberOfEmployees, 2) FROM Account", "You must set one parameter." },
            { "SELECT ATAN2(1) FROM Account", "Two parameters are required." },
            { "SELECT PI(1) FROM Account", "No parameters are accepted." },
            { "SELECT INDEXOF(Name) FROM Account", "You must set 2 to 3 parameters." },
            { "SELECT FOO(Name) FROM Account", "Unknown function FOO" },
            { "SELECT UPPER(Foo) FROM Account", "Invalid column 'Foo'." } };
        try {
            for (String[] t : cases) {
                try {
                    query(c, t[0]);
                    fail(t[0]);
                } catch (SQLException e) {
                    assertEquals(t[1], e.getMessage());
                }
            }
        } finally {
            c.close();
        }
    }

    @Test
    public void smallPageSizeReadsTheRowsPageByPageOverQueryMore() throws Exception
    {
        // The text is appended to the connection properties; with 14 contacts, PageSize=5 gives
        // pages of 5, 5 and 4.
        Connection c = DmlTest.connect(sf, ";PageSize=5");
        try {
            // These are snapshots, so the differences below count only this query's calls.
            int queries = sf.getQueries().size();
            int locators = sf.cursors.size();
            ResultSet rs = c.createStatement().executeQuery("SELECT LastName FROM Contact ORDER BY LastName");
            List<String> names = new ArrayList<String>();
            while (rs.next()) {
                names.add(rs.getString(1));
                // a page is asked for only when the rows before it are read
                if (names.size() == 5)
                    assertEquals(1, sf.cursors.size() - locators);
            }
            assertEquals(14, names.size());
            assertEquals("Anderson", names.get(0));
            assertEquals("Wilson", names.get(13));
            // one query, then queryMore on the two locators of the pages 5, 5, 4
            assertEquals(1, sf.getQueries().size() - queries);
            // Trace: query returns 5 rows and locator 1, queryMore on it returns 5 rows and
            // locator 2, and queryMore on that returns the last 4 with no further locator, so two
            // locators in all.
            assertEquals(2, sf.cursors.size() - locators);
        } finally {
            c.close();
        }
    }

    @Test
    public void orderItemsRestReadsTheItemsOfOneOrderOverRest() throws Exception
    {
        Connection c = DmlTest.connect(sf, "");
        // With itemsPage=2 the three items of the first order come back over two pages; the
        // finally sets it back to 2000 so later tests are not paged this way.
        sf.dml.itemsPage = 2;
        try {
            assertEquals(Arrays.asList("Id", "OrderId", "Description", "Quantity", "UnitPrice"),
                query(c, "SELECT ColumnName FROM sys_tablecolumns WHERE TableName = 'OrderItemsRest'"));
            // three items on two pages; the Quantity filter and the sort are done in the driver
            assertEquals(Arrays.asList("Cloud seats|10", "Training days|3"), query(c, "SELECT Description, Quantity FROM OrderItemsRest"
                + " WHERE OrderId = '8015g00000Ord01AAA' AND Quantity > 2 ORDER BY Quantity DESC"));
            // SELECT * returns the columns in the order sys_tablecolumns lists them, and UnitPrice
            // reads back as "75.50".
            assertEquals(Arrays.asList("8025g00000Itm04AAA|8015g00000Ord02AAA|Line sensors|40|75.50"),
                query(c, "SELECT * FROM OrderItemsRest WHERE OrderId = '8015g00000Ord02AAA'"));
            try {
                // OrderId is required in the WHERE clause, so a filter on Quantity alone fails,
                // with a message that names the required column.
                query(c, "SELECT * FROM OrderItemsRest WHERE Quantity > 2");
                fail();
            } catch (SQLException e) {
                assertEquals("The WHERE clause must filter on the columns: OrderId.", e.getMessage());
            }
        } finally {
            sf.dml.itemsPage = 2000;
            c.close();
        }
    }

    @Test
    public void randWithoutSeedGivesEachRowItsOwnNumber() throws Exception
    {
        Connection c = DmlTest.connect(sf, "");
        try {
            // RAND() without a seed is evaluated per row. The HashSet size equals the row count
            // only if no two rows share a value, and more than two rows keeps that check from
            // being trivial.
            List<String> r = query(c, "SELECT RAND() AS r FROM Account");
            assertTrue(r.size() > 2);
            assertEquals(r.size(), new java.util.HashSet<String>(r).size());
        } finally {
            c.close();
        }
    }
}
