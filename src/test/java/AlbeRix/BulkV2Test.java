package AlbeRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** D10, D12, P7: Bulk API 2.0 jobs (UseBulkAPI=true, BulkAPIVersion=v2) through JDBC. */
public class BulkV2Test
{
    private static final List<String> RICH = Arrays.asList("Stark Energy|720000000", "Umbrella Health|310000000",
        "Acme Corporation|250000000", "Globex Inc|98000000", "Wayne Foods|45000000");
    private static final String RICH_SQL = "SELECT Name, AnnualRevenue FROM Account WHERE AnnualRevenue > 20000000 ORDER BY AnnualRevenue DESC";

    private static SalesforceStandIn sf;

    @Before
    public void start() throws Exception
    {
        sf = SalesforceStandIn.start(0);
    }

    @After
    public void stop()
    {
        sf.stop();
    }

    private static Connection connect(String more) throws SQLException
    {
        return DriverManager.getConnection("jdbc:salesforce:User=alice@example.com;Password=Wonderland1;SecurityToken=ALICETOKEN42;LoginURL="
            + sf.getLoginUrl() + ";UseBulkAPI=true;BulkAPIVersion=v2;BulkPollingInterval=10" + more);
    }

    private static List<String> query(Connection c, String sql) throws SQLException
    {
        return SelectTest.rows(c.createStatement().executeQuery(sql));
    }

    @Test
    public void queriesThroughABulkJob() throws Exception
    {
        // API 62.0 reads the resultPages list, 3 rows a page here; the job is deleted after the last page
        sf.bulk.pageRows = 3;
        Connection c = connect("");
        try {
            assertEquals(RICH, query(c, RICH_SQL));
            assertTrue(sf.bulk.jobs.isEmpty());
        } finally {
            c.close();
        }
    }

    @Test
    public void bulkQueryPagesAndStates() throws Exception
    {
        // before 62.0 the pages are results?maxRecords=BulkPageSize with the Sforce-Locator of the next one
        Connection c = connect(";ApiVersion=58.0;BulkPageSize=3");
        try {
            assertEquals(RICH, query(c, RICH_SQL));
            // each query counts its own pages: two result sets read in turn on one connection
            ResultSet first = c.createStatement().executeQuery(RICH_SQL);
            assertTrue(first.next());
            assertEquals(RICH, query(c, RICH_SQL));
            assertEquals(RICH.subList(1, 5), SelectTest.rows(first));
            assertTrue(sf.bulk.jobs.isEmpty());
            // a job the org fails ends the query with its state, and is deleted
            try {
                query(c, "SELECT Name FROM Account WHERE NumberOfEmployees = 'many'");
                fail();
            } catch (SQLException e) {
                assertEquals("Query failed with state: [failed]", e.getMessage());
            }
            assertTrue(sf.bulk.jobs.isEmpty());
        } finally {
            c.close();
        }
    }

    @Test
    public void uploadsATempTableThroughIngestJobs() throws Exception
    {
        Connection c = connect(";WaitForBulkResults=true");
        try {
            Statement st = c.createStatement();
            for (String n : new String[] {"Bulk One", "Bulk Two", "Bulk Three"})
                st.executeUpdate("INSERT INTO Account#TEMP (Name, Industry) VALUES ('" + n + "', 'Retail')");
            System.out.println(st.executeUpdate("INSERT INTO Account (Name, Industry) SELECT Name, Industry FROM Account#TEMP"));
            System.out.println(query(c, "SELECT * FROM LastResultInfo#TEMP"));
            System.out.println(query(c, "SELECT Name, Industry FROM Account WHERE Name LIKE 'Bulk%'"));
            System.out.println(st.executeUpdate("UPDATE Account SET Industry = 'Energy' WHERE Name LIKE 'Bulk%'"));
            System.out.println(query(c, "SELECT * FROM LastResultInfo#TEMP"));
            System.out.println(query(c, "SELECT Name, Industry FROM Account WHERE Name LIKE 'Bulk%'"));
        } finally {
            c.close();
        }
    }
}
