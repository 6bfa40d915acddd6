/*
 * Checks that SQL text turns into the exact SOQL string expected. Each statement is parsed with
 * SessionHolder.parse, wrapped in a QueryMetadata with the shared connection config, and built
 * with buildQuery. Before any test runs, login fills one ConnectionConfig with user credentials
 * and runs SamlBuilder over a CommandContext holding it as the "connection" attribute. Translation
 * failures surface as AuthException and are matched on their message. One test swaps the JVM
 * default time zone and restores it.
 */
package AlbeRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SQL text -> SOQL through QueryMetadata and its builders. Object metadata
 * comes from describeSObject calls to the Salesforce stand-in.
 */
public class SoqlTranslationTest extends StandInFixture
{
    /**
     * Filled once in login and passed to every QueryMetadata built here.
     */
    private static ConnectionConfig connection;

    @BeforeClass
    public static void login() throws Exception
    {
        connection = new ConnectionConfig();
        connection.setProperty("LoginURL", sf.getLoginUrl());
        connection.setProperty("User", "alice@example.com");
        connection.setProperty("Password", "Wonderland1");
        connection.setProperty("SecurityToken", "ALICETOKEN42");
        CommandContext context = new CommandContext();
        context.setAttribute("connection", connection);
        // SamlBuilder finds the config through the "connection" attribute of the context.
        new SamlBuilder().execute(context);
    }

    private static QueryMetadata translate(String sql) throws Exception
    {
        return new QueryMetadata(connection, SessionHolder.parse(sql).getQueryNode(), false);
    }

    /** The SOQL the cursor sends: built for the main object (the join's main table for relationship queries). */
    private static String soql(String sql) throws Exception
    {
        QueryMetadata query = translate(sql);
        // A join query is built for getJoinTableName, otherwise for the statement's own table. For
        // "Contact c JOIN Account a", either side written first, the SOQL is built over Contact.
        return query.buildQuery(query.hasJoins() ? query.getJoinTableName() : query.getStatement().getName());
    }

    private static void assertFails(String sql, String message) throws Exception
    {
        try
        {
            // soql(sql) runs while the fail message is built, so a translation error is thrown
            // before fail is reached. fail runs only if the SQL translated, and its message shows
            // the SOQL produced.
            fail(sql + " gave " + soql(sql));
        }
        catch (AuthException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void selectListColumnsFunctionsAndNames() throws Exception
    {
        // SQL column aliases are dropped from the SOQL select list.
        assertEquals("SELECT Id,Name FROM Account", soql("SELECT Id, Name AS n FROM Account"));
        // * expands to the eight Account fields the describe yields, in this order.
        assertEquals("SELECT Id,Name,Industry,AnnualRevenue,NumberOfEmployees,BillingCity,OwnerId,CreatedDate FROM Account",
            soql("SELECT * FROM Account"));
        // a dotted name that is no table of the query is a relationship path
        assertEquals("SELECT LastName,Account.Name FROM Contact WHERE Account.Name = 'Acme'",
            soql("SELECT LastName, Account.Name FROM Contact WHERE Account.Name = 'Acme'"));
        // COUNT(DISTINCT x) becomes COUNT_DISTINCT(x). Aggregate items get the generated aliases
        // rsbexpr, rsbexpr1 and so on, in select order.
        assertEquals("SELECT COUNT_DISTINCT(Industry) rsbexpr FROM Account", soql("SELECT COUNT(DISTINCT Industry) FROM Account"));
    }

    @Test
    public void whereLogicComparisonsAndValues() throws Exception
    {
        // The doubled quote in 'O''Brien' becomes a backslash escape, IS NULL becomes = null, and
        // each AND or OR pair is wrapped in parentheses.
        assertEquals("SELECT Name FROM Account WHERE (Name = 'O\\'Brien' AND (AnnualRevenue > 100 OR Industry = null))",
            soql("SELECT Name FROM Account WHERE Name = 'O''Brien' AND (AnnualRevenue > 100 OR Industry IS NULL)"));
        // A chain of ANDs nests from the left, <> becomes != and IS NOT NULL becomes != null.
        assertEquals("SELECT Name FROM Account WHERE ((((NOT Name LIKE 'A%') AND Industry IN ('Energy','Technology'))"
            + " AND NumberOfEmployees != 5) AND BillingCity != null)",
            soql("SELECT Name FROM Account WHERE NOT Name LIKE 'A%' AND Industry IN ('Energy','Technology') AND NumberOfEmployees <> 5 AND BillingCity IS NOT NULL"));
        // BETWEEN 10 AND 20 becomes a parenthesised pair, >= 10 AND <= 20.
        assertEquals("SELECT Name FROM Opportunity WHERE (IsWon = true AND (Amount >= 10 AND Amount <= 20))",
            soql("SELECT Name FROM Opportunity WHERE IsWon = true AND Amount BETWEEN 10 AND 20"));
        // a function comparison keeps its operator
        assertEquals("SELECT Name FROM Account WHERE CALENDAR_YEAR(CreatedDate) > 2019",
            soql("SELECT Name FROM Account WHERE CALENDAR_YEAR(CreatedDate) > 2019"));
        assertEquals("SELECT Name FROM Account WHERE Id IN (SELECT AccountId FROM Contact WHERE LastName = 'Smith')",
            soql("SELECT Name FROM Account WHERE Id IN (SELECT AccountId FROM Contact WHERE LastName = 'Smith')"));
        // The FilterScope = 'Mine' condition leaves the WHERE clause and becomes USING SCOPE Mine
        // ahead of it.
        assertEquals("SELECT Name FROM Account USING SCOPE Mine WHERE Industry = 'Energy'",
            soql("SELECT Name FROM Account WHERE Industry = 'Energy' AND FilterScope = 'Mine'"));
        // A quoted date literal such as LAST_N_DAYS:30 is written unquoted.
        assertEquals("SELECT Name FROM Account WHERE CreatedDate > LAST_N_DAYS:30", soql("SELECT Name FROM Account WHERE CreatedDate > 'LAST_N_DAYS:30'"));
    }

    @Test
    public void dateTimesAreUtcWithZoneAndDatesStayTheDayWritten() throws Exception
    {
        // The default zone is global to the JVM, so it is saved here and restored in finally for
        // the tests that follow.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try
        {
            // A date-time without a zone is read in the default zone. 22:00 on 31 January in New
            // York, UTC-5 in winter, becomes 03:00Z on 1 February. A value that already ends in Z
            // is kept, and a date-only value stays the day written.
            assertEquals("SELECT Name FROM Account WHERE CreatedDate > 2024-02-01T03:00:00Z",
                soql("SELECT Name FROM Account WHERE CreatedDate > '2024-01-31 22:00:00'"));
            assertEquals("SELECT Name FROM Account WHERE CreatedDate > 2020-01-05T10:00:00Z",
                soql("SELECT Name FROM Account WHERE CreatedDate > '2020-01-05T10:00:00Z'"));
            assertEquals("SELECT Name FROM Opportunity WHERE CloseDate >= 2024-01-31", soql("SELECT Name FROM Opportunity WHERE CloseDate >= '2024-01-31'"));
        }
        finally
        {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void groupingHavingOrderAndRowLimits() throws Exception
    {
        String sql = "SELECT Industry, COUNT(*) AS cnt, SUM(AnnualRevenue) total FROM Account GROUP BY Industry"
            + " HAVING SUM(AnnualRevenue) > 1000 ORDER BY total DESC NULLS LAST, Industry LIMIT 5 OFFSET 2";
        // COUNT(*) becomes COUNT(Id). The aliases cnt and total give way to generated names, and
        // ORDER BY total is written out as SUM(AnnualRevenue).
        assertEquals("SELECT Industry,COUNT(Id) rsbexpr,SUM(AnnualRevenue) rsbexpr1 FROM Account GROUP BY Industry"
            + " HAVING SUM(AnnualRevenue) > 1000 ORDER BY SUM(AnnualRevenue) DESC NULLS LAST,Industry LIMIT 5 OFFSET 2", soql(sql));
        assertEquals("SELECT Industry,COUNT(Id) rsbexpr FROM Account GROUP BY Industry HAVING COUNT(Id) > 1",
            soql("SELECT Industry, COUNT(*) FROM Account GROUP BY Industry HAVING COUNT(*) > 1"));
        assertEquals("SELECT CALENDAR_YEAR(CreatedDate) rsbexpr,COUNT(Id) rsbexpr1 FROM Account GROUP BY CALENDAR_YEAR(CreatedDate)",
            soql("SELECT CALENDAR_YEAR(CreatedDate), COUNT(Id) FROM Account GROUP BY CALENDAR_YEAR(CreatedDate)"));
        // With no aggregates, DISTINCT becomes a GROUP BY over the selected columns.
        assertEquals("SELECT Industry FROM Account GROUP BY Industry", soql("SELECT DISTINCT Industry FROM Account"));
    }

    @Test
    public void joinsBecomeRelationshipQueries() throws Exception
    {
        // child to parent: the child is the main object, parent columns go through the relationship
        assertEquals("SELECT c.LastName,c.Account.Name,c.Id,c.Account.Id FROM Contact c WHERE c.Account.Name LIKE 'Acme%'"
            + " AND c.Account.Id != NULL ORDER BY c.LastName",
            soql("SELECT c.LastName, a.Name FROM Contact c JOIN Account a ON c.AccountId = a.Id WHERE a.Name LIKE 'Acme%' ORDER BY c.LastName"));
        // the same join written from the parent's side, and a second level
        assertEquals("SELECT c.Account.Name,c.LastName,c.Account.Id,c.Id FROM Contact c WHERE c.Account.Id != NULL",
            soql("SELECT a.Name, c.LastName FROM Account a JOIN Contact c ON c.AccountId = a.Id"));
        // The second join reaches User through Account's OwnerId and becomes the path
        // c.Account.Owner. Each inner join adds a != NULL check on that level's Id, and the Ids of
        // every level are appended to the select list.
        QueryMetadata query = translate("SELECT c.LastName, u.Name FROM Contact c JOIN Account a ON c.AccountId = a.Id JOIN User u ON a.OwnerId = u.Id");
        assertEquals("SELECT c.LastName,c.Account.Owner.Name,c.Id,c.Account.Id,c.Account.Owner.Id FROM Contact c"
            + " WHERE c.Account.Id != NULL AND c.Account.Owner.Id != NULL", query.buildQuery("Contact"));
        // Joined objects are listed with their aliases, and User appears under its relationship
        // name, Owner.
        assertEquals("Account=a,Contact=c,Owner=u", query.getJoinTables());
        // a LEFT JOIN to a parent keeps the children without one (no Id check)
        assertEquals("SELECT c.LastName,c.Account.Name,c.Id,c.Account.Id FROM Contact c",
            soql("SELECT c.LastName, a.Name FROM Contact c LEFT JOIN Account a ON c.AccountId = a.Id"));
        // parent to children: a LEFT JOIN gives a sub-select over the child relationship
        assertEquals("SELECT a.Name,a.Id, ( SELECT Contact.LastName, Contact.Id FROM Account.Contacts )  FROM Account a WHERE a.Industry = 'Energy'",
            soql("SELECT a.Name, c.LastName FROM Account a LEFT JOIN Contact c ON c.AccountId = a.Id WHERE a.Industry = 'Energy'"));
        // A grouped parent column gets the alias Account_Name, its path with the dot replaced by
        // an underscore.
        assertEquals("SELECT c.Account.Name Account_Name,COUNT(c.Id) rsbexpr FROM Contact c WHERE c.Account.Id != NULL GROUP BY c.Account.Name",
            soql("SELECT a.Name, COUNT(c.Id) FROM Contact c JOIN Account a ON c.AccountId = a.Id GROUP BY a.Name"));
    }

    @Test
    public void whatSoqlCannotExpressFails() throws Exception
    {
        assertFails("SELECT Name FROM Account WHERE Foo = 1", "Invalid column 'Foo'.");
        assertFails("SELECT Name FROM Account ORDER BY Foo", "Invalid column 'Foo'.");
        assertFails("SELECT SUM(Foo) FROM Account", "Invalid column 'Foo'.");
        assertFails("SELECT Name FROM Accnt", "sObject type 'Accnt' is not supported");
        assertFails("SELECT Name FROM Account WHERE Name = Industry", "Cannot compare two columns in SOQL");
        // a function SOQL lacks inside one it has leaves the whole comparison to the driver
        QueryMetadata nested = new QueryMetadata(connection, SessionHolder.parse(
            "SELECT Name FROM Account WHERE CALENDAR_YEAR(UPPER(CreatedDate)) = 2023").getQueryNode(), true);
        // With true passed instead of false, the unsupported comparison leaves an empty WHERE and
        // is recorded as one unsupported clause.
        assertEquals("", nested.buildWhere());
        assertEquals(1, nested.getUnsupportedClauses().size());
        // A join that does not go through an Id column cannot become a relationship path.
        assertFails("SELECT a.Name FROM Account a JOIN Contact c ON c.LastName = a.Name", "cannot be expressed as a SOQL relationship query");
        assertFails("SELECT a.Name, c.LastName FROM Account a LEFT JOIN Contact c ON c.AccountId = a.Id WHERE c.LastName = 'Smith'",
            "Criteria that could not be honoured in p2C relationship queries");
    }
}
