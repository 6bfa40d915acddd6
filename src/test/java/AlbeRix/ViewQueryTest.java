package AlbeRix;

import static AlbeRix.SelectTest.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

import org.junit.Test;

/** User-defined views and derived tables queried with their own column list, WHERE and ORDER BY. */
public class ViewQueryTest extends StandInFixture
{
    private static Connection connect(String views) throws Exception
    {
        File file = File.createTempFile("views", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), views.getBytes(StandardCharsets.UTF_8));
        // The file path is appended as a ;UserDefinedViews= setting after the other connection
        // settings.
        return DmlTest.connect(sf, ";UserDefinedViews=" + file.getPath());
    }

    @Test
    public void outerClausesApplyOverTheView() throws Exception
    {
        Connection c = connect("# views\nMid = SELECT Name, Industry, AnnualRevenue FROM Account WHERE AnnualRevenue > 20000000\n"
            + "TechContacts = SELECT LastName FROM Contact WHERE Account.Industry = 'Technology' ORDER BY LastName\n");
        try {
            // Mid keeps accounts above 20000000. The outer WHERE narrows them to Manufacturing and
            // the outer ORDER BY puts Wayne Foods before Globex Inc.
            assertEquals(Arrays.asList("Wayne Foods|45000000", "Globex Inc|98000000"),
                query(c, "SELECT Name, AnnualRevenue FROM Mid WHERE Industry = 'Manufacturing' ORDER BY Name DESC"));
            assertEquals(Arrays.asList("Umbrella Health", "Stark Energy", "Globex Inc", "Acme Corporation"),
                query(c, "SELECT v.Name FROM Mid v WHERE v.AnnualRevenue > 50000000 ORDER BY v.Name DESC"));
            // The lower-case name still finds TechContacts, and with no outer ORDER BY the view's
            // own ORDER BY LastName decides the order.
            assertEquals(Arrays.asList("Brown", "Davis", "Jones", "Smith", "Wilson"), query(c, "SELECT * FROM techcontacts"));
            // A view is listed in sys_tables with TableType VIEW.
            assertEquals(Arrays.asList("Mid|VIEW"), query(c, "SELECT TableName, TableType FROM sys_tables WHERE TableName = 'Mid'"));
        } finally {
            c.close();
        }
        // Big and BIG clash because names are matched without case.
        c = connect("Big = SELECT Id FROM Account\nBIG = SELECT Id FROM Contact\n");
        try {
            query(c, "SELECT * FROM Account");
            fail();
        } catch (SQLException e) {
            // The error comes from the query, not from connect, even though Account is a plain
            // table.
            assertEquals("Invalid User Defined View configuration. There are multiple views with the name: BIG", e.getMessage());
        } finally {
            c.close();
        }
    }

    @Test
    public void viewsAndDerivedTablesArePlannedLikeTypedQueries() throws Exception
    {
        Connection c = connect("UpperNames = SELECT UPPER(Name) AS UName, NumberOfEmployees FROM Account WHERE NumberOfEmployees > 5000\n"
            + "ContactCompany = SELECT c.LastName, a.Name AS Company, a.Industry FROM Contact c JOIN Account a ON c.AccountId = a.Id\n"
            + "ByIndustry = SELECT Industry, COUNT(*) AS N FROM Account GROUP BY Industry\n");
        try {
            // Only one account has more than 5000 employees, and its name comes back upper-cased
            // through the UName alias.
            assertEquals(Arrays.asList("STARK ENERGY|9100"), query(c, "SELECT * FROM UpperNames"));
            assertEquals(Arrays.asList("Anderson", "Thomas"), query(c, "SELECT LastName FROM ContactCompany WHERE Industry = 'Energy' ORDER BY LastName"));
            // Company is the view's alias for a.Name, usable in the outer WHERE like a real
            // column.
            assertEquals(Arrays.asList("Initech|Davis", "Initech|Wilson"),
                query(c, "SELECT Company, LastName FROM ContactCompany WHERE Company = 'Initech' ORDER BY LastName"));
            // Filtering on the COUNT(*) alias N outside the view works like a HAVING N > 1.
            assertEquals(Arrays.asList("Technology|2", "Manufacturing|2"), query(c, "SELECT * FROM ByIndustry WHERE N > 1 ORDER BY Industry DESC"));
            // Columns of a join view are listed in sys_tablecolumns with their source types, here
            // all string.
            assertEquals(Arrays.asList("LastName|string", "Company|string", "Industry|string"),
                query(c, "SELECT ColumnName, SystemDataType FROM sys_tablecolumns WHERE TableName = 'ContactCompany'"));
            assertEquals(Arrays.asList("Acme Corporation", "Initech"),
                query(c, "SELECT s.Name FROM (SELECT Name, Industry FROM Account WHERE Industry = 'Technology') s ORDER BY s.Name"));
            // A derived table without an alias is also accepted, and its columns are named
            // directly.
            assertEquals(Arrays.asList("Acme Corporation", "Initech"),
                query(c, "SELECT Name FROM (SELECT Name, Industry FROM Account WHERE Industry = 'Technology') ORDER BY Name"));
        } finally {
            c.close();
        }
    }
}
