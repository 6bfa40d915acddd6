/*
 * Runs INSERT, UPDATE, DELETE and UPSERT statements over a connection to sf. It checks the update
 * counts, the rows read back with SelectTest.query, and the per-record results that
 * LastResultInfo#TEMP holds after each statement. Further tests cover inserts from a #TEMP table,
 * and upserts keyed by an external id column or by a relationship key. They also cover how
 * BatchSize and the 200-record cap split records into the create calls logged in sf.dml.calls, and
 * how AllOrNone turns one record's failure into a failed statement. The rest cover UPDATEs with a
 * sub-select or a join, and the messages of statements that are refused.
 */
package AlbeRix;

import static AlbeRix.SelectTest.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.Test;

/** INSERT, UPDATE, DELETE and UPSERT through SOAP in batches, #TEMP tables and LastResultInfo#TEMP. */
public class DmlTest extends StandInFixture
{
    /**
     * Logs in with fixed credentials at sf's login URL; more is appended as it stands, so it must
     * start with a semicolon to add properties, as in ";BatchSize=2".
     */
    static Connection connect(SalesforceStandIn sf, String more) throws SQLException
    {
        return DriverManager.getConnection("jdbc:salesforce:User=alice@example.com;Password=Wonderland1;"
            + "SecurityToken=ALICETOKEN42;LoginURL=" + sf.getLoginUrl() + more);
    }

    /**
     * Runs one statement and returns its update count, closing the statement even when execution
     * throws.
     */
    static int update(Connection c, String sql) throws SQLException
    {
        Statement s = c.createStatement();
        try {
            return s.executeUpdate(sql);
        } finally {
            s.close();
        }
    }

    @Test
    public void insertUpdateDeleteReadBack() throws Exception
    {
        Connection c = connect(sf, "");
        // One INSERT with two value rows creates two records and reports 2.
        assertEquals(2, update(c, "INSERT INTO Account (Name, BillingCity) VALUES ('New Co', 'Oslo'), ('Other Co', 'Oslo')"));
        // query returns each row as its columns joined with '|', as the expected strings here
        // show.
        List<String> results = query(c, "SELECT Success, Action, Id FROM LastResultInfo#TEMP");
        assertEquals(2, results.size());
        assertTrue(results.get(0), results.get(0).startsWith("True|CREATED|001"));
        assertEquals("[New Co, Other Co]", query(c, "SELECT Name FROM Account WHERE BillingCity = 'Oslo' ORDER BY Name").toString());
        // The count is the number of records the WHERE matched and updated, here both Oslo
        // accounts.
        assertEquals(2, update(c, "UPDATE Account SET Industry = 'Shipping' WHERE BillingCity = 'Oslo'"));
        assertEquals("[New Co|Shipping, Other Co|Shipping]", query(c, "SELECT Name, Industry FROM Account WHERE BillingCity = 'Oslo' ORDER BY Name").toString());
        // DELETE removes only the matching record, leaving the other Oslo account.
        assertEquals(1, update(c, "DELETE FROM Account WHERE Name = 'Other Co'"));
        assertEquals("[New Co]", query(c, "SELECT Name FROM Account WHERE BillingCity = 'Oslo'").toString());
        c.close();
    }

    @Test
    public void insertFromTempTable() throws Exception
    {
        Connection c = connect(sf, "");
        // Each INSERT into Contact#TEMP adds a row to the temporary table; nothing is sent to the
        // server.
        update(c, "INSERT INTO Contact#TEMP (LastName, Title) VALUES ('Tempa', 'T1')");
        update(c, "INSERT INTO Contact#TEMP (LastName, Title) VALUES ('Tempb', 'T1')");
        assertEquals("[Tempa|T1, Tempb|T1]", query(c, "SELECT * FROM Contact#TEMP").toString());
        // INSERT ... SELECT reads both temporary rows and creates a Contact for each, so the count
        // is 2.
        assertEquals(2, update(c, "INSERT INTO Contact (LastName, Title) SELECT LastName, Title FROM Contact#TEMP"));
        assertEquals("[Tempa, Tempb]", query(c, "SELECT LastName FROM Contact WHERE Title = 'T1' ORDER BY LastName").toString());
        c.close();
    }

    @Test
    public void upsertOnExternalId() throws Exception
    {
        Connection c = connect(sf, "");
        // The ExternalIdColumn value names the field to match on. The first email matches an
        // existing contact and is UPDATED, while the second matches none and is CREATED.
        assertEquals(2, update(c, "UPSERT INTO Contact (ExternalIdColumn, Email, LastName, Title) VALUES ('Email', 'john.smith@acme.example', 'Smith', 'Chairman'), ('Email', 'ann.new@example.com', 'New', 'Chairman')"));
        assertEquals("[True|UPDATED, True|CREATED]", query(c, "SELECT Success, Action FROM LastResultInfo#TEMP").toString());
        assertEquals("[New|ann.new@example.com, Smith|john.smith@acme.example]", query(c, "SELECT LastName, Email FROM Contact WHERE Title = 'Chairman' ORDER BY LastName").toString());
        // a Relationship.Key column finds the related record by that key
        assertEquals(1, update(c, "INSERT INTO Opportunity (Name, StageName, CloseDate, Account.Id) VALUES ('Rel Deal', 'Prospecting', '2025-01-01', '0015g00000InitAAAA')"));
        // The record given through Account.Id ends up as the opportunity's AccountId.
        assertEquals("[0015g00000InitAAAA]", query(c, "SELECT AccountId FROM Opportunity WHERE Name = 'Rel Deal'").toString());
        // an INSERT naming [ExternalIdColumn] is an upsert
        assertEquals(1, update(c, "INSERT INTO Contact ([ExternalIdColumn], Email, Title) VALUES ('Email', 'ann.new@example.com', 'Director')"));
        // The second contact's email already exists from the upsert above, so this INSERT updates
        // it.
        assertEquals("[True|UPDATED]", query(c, "SELECT Success, Action FROM LastResultInfo#TEMP").toString());
        c.close();
    }

    /** BatchSize splits the records into calls; without AllOrNone a failed record only fails its row, with it the call fails. */
    @Test
    public void batchesAndAllOrNone() throws Exception
    {
        Connection c = connect(sf, ";BatchSize=2");
        int before = sf.dml.calls.size();
        // Three records go in, but the count is 2: only successful records count, and the third
        // lacks CloseDate.
        assertEquals(2, update(c, "INSERT INTO Opportunity (Name, StageName, CloseDate) VALUES ('B1', 'Prospecting', '2025-01-01'), ('B2', 'Prospecting', '2025-01-01'), ('B3', 'Prospecting', NULL)"));
        // Calls are logged as create:n. With BatchSize 2, three records take calls of 2 and then
        // 1.
        assertEquals("[create:2, create:1]", sf.dml.calls.subList(before, sf.dml.calls.size()).toString());
        // Without AllOrNone, the failed record only gets its own row with code and message, while
        // the other rows succeed.
        assertEquals("[True|null|null, True|null|null, False|REQUIRED_FIELD_MISSING|Required fields are missing: [CloseDate]]",
            query(c, "SELECT Success, ErrorCode, ErrorMessage FROM LastResultInfo#TEMP").toString());
        // a SOAP call takes at most 200 records
        StringBuilder sql = new StringBuilder("INSERT INTO Account (Name) VALUES ('R0')");
        // Together with R0 this makes 201 value rows, R0 to R200.
        for (int i = 1; i < 201; i++)
            sql.append(", ('R").append(i).append("')");
        c.close();
        c = connect(sf, "");
        before = sf.dml.calls.size();
        assertEquals(201, update(c, sql.toString()));
        // Without BatchSize, 201 records split into one call of 200 and one of 1.
        assertEquals("[create:200, create:1]", sf.dml.calls.subList(before, sf.dml.calls.size()).toString());
        c.close();
        c = connect(sf, ";AllOrNone=true");
        try {
            // With AllOrNone a single bad record fails the whole statement with the server's code
            // and message.
            update(c, "INSERT INTO Opportunity (Name, StageName, CloseDate) VALUES ('B4', 'Prospecting', '2025-01-01'), ('B5', 'Prospecting', NULL)");
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("REQUIRED_FIELD_MISSING:Required fields are missing: [CloseDate]"));
        }
        // B4 was valid but was not kept, since its call failed as a whole.
        assertEquals("[]", query(c, "SELECT Name FROM Opportunity WHERE Name = 'B4'").toString());
        // more than one call's records cannot go all or none
        before = sf.dml.calls.size();
        // With AllOrNone, 201 records are refused before any call; the unchanged call count below
        // shows it.
        assertTrue(error(c, sql.toString()).contains("AllOrNone connection property cannot be used when inserting more than 200"));
        assertEquals(before, sf.dml.calls.size());
        c.close();
    }

    /** An UPDATE with a scalar sub-select in SET, or with a join, is resolved by the exec model first. */
    @Test
    public void updateWithSubSelectAndJoin() throws Exception
    {
        Connection c = connect(sf, "");
        update(c, "INSERT INTO Account (Name, BillingCity) VALUES ('Sub Co', 'Lima')");
        // The scalar sub-select is run first, and its single value is written to the matched
        // account.
        assertEquals(1, update(c, "UPDATE Account SET Industry = (SELECT Industry FROM Account WHERE Name = 'Globex Inc') WHERE Name = 'Sub Co'"));
        assertEquals("[Manufacturing]", query(c, "SELECT Industry FROM Account WHERE Name = 'Sub Co'").toString());
        update(c, "INSERT INTO Contact (LastName, AccountId) VALUES ('Joined', '0015g00000StarkAAA')");
        // The join supplies each matched contact's account, and Title takes that account's
        // BillingCity.
        assertEquals(1, update(c, "UPDATE Contact SET Title = a.BillingCity FROM Contact JOIN Account a ON Contact.AccountId = a.Id WHERE Contact.LastName = 'Joined'"));
        assertEquals("[New York]", query(c, "SELECT Title FROM Contact WHERE LastName = 'Joined'").toString());
        // The UPDATE target may be the alias of a table in the FROM clause, here x for Contact.
        assertEquals(1, update(c, "UPDATE x SET Title = a.Name FROM Contact x JOIN Account a ON x.AccountId = a.Id WHERE x.LastName = 'Joined'"));
        assertEquals("[Stark Energy]", query(c, "SELECT Title FROM Contact WHERE LastName = 'Joined'").toString());
        c.close();
    }

    /**
     * Returns the message of a statement that must fail, and fails the test if it succeeds.
     */
    private static String error(Connection c, String sql)
    {
        try {
            update(c, sql);
        } catch (SQLException e) {
            return e.getMessage();
        }
        fail(sql);
        return null;
    }

    /** Statements the driver or the org refuses, each with the message it gives. */
    @Test
    public void refusedStatements() throws Exception
    {
        Connection c = connect(sf, "");
        // Each case pairs a statement with text its error message must contain; the check uses
        // contains, not equals.
        String[][] cases = {
            { "INSERT INTO Invoice (Name) VALUES ('x')", "INVALID_TYPE" },
            { "INSERT INTO Account (Name, CreatedDate) VALUES ('x', '2024-01-01T00:00:00Z')", "The column 'CreatedDate' is readonly or not createable." },
            { "INSERT INTO Account (Name, BillingCity) VALUES ('x')", "The number of values does not match the number of columns of Account." },
            { "INSERT INTO Account (Name) VALUES (UPPER('x'))", "Only literal values and parameters can be given here" },
            { "SELECT * FROM Nothing#TEMP", "The table 'Nothing#TEMP' does not exist." },
            { "MERGE INTO Account", "expected SELECT, INSERT, UPSERT, UPDATE, DELETE or EXEC" } };
        for (String[] t : cases) {
            String message = error(c, t[0]);
            // The statement and message are put into the assertion text, so a failure shows which
            // case broke.
            assertTrue(t[0] + ": " + message, message.contains(t[1]));
        }
        c.close();
    }
}
