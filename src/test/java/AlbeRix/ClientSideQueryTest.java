/*
 * Runs SQL through the driver and checks both the rows returned and the SOQL that sf recorded.
 * Each test thus shows which parts of a statement go to the server and which the driver applies
 * itself: functions SOQL lacks, joins on lookup columns, IN and scalar sub-selects, grouping, and
 * sorting on computed values. query() returns each row as its values joined by |. soql() isolates
 * the queries that a single statement sends.
 */
package AlbeRix;

import static AlbeRix.SelectTest.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** What SOQL cannot run is done in the driver over the rows Salesforce returns; the rewrite passes run before the query goes out. */
public class ClientSideQueryTest extends StandInFixture
{
    private static Connection c;

    @BeforeClass
    public static void connect() throws Exception
    {
        c = DmlTest.connect(sf, "");
    }

    @AfterClass
    public static void close() throws Exception
    {
        c.close();
    }

    /** The SOQL sent for the statement. */
    private static List<String> soql(String sql) throws SQLException
    {
        // Counts the recorded queries first, so the sub-list after that count is exactly what this
        // statement sent. The sub-list is copied because subList is a view over a list that keeps
        // growing.
        int before = sf.getQueries().size();
        query(c, sql);
        return new ArrayList<String>(sf.getQueries().subList(before, sf.getQueries().size()));
    }

    @Test
    public void criteriaJoinsAndGroupsSoqlCannotRunAreDoneOnTheRows() throws Exception
    {
        // UPPER is not sent to SOQL, so the comparison runs on the returned Account rows.
        assertEquals(Arrays.asList("Initech"), query(c, "SELECT Name FROM Account WHERE UPPER(Name) = 'INITECH'"));
        // a join on two lookup columns is no relationship query
        List<String> pairs = query(c, "SELECT c.LastName, o.Name FROM Contact c JOIN Opportunity o ON c.AccountId = o.AccountId");
        // The 16 pairs are every Contact/Opportunity combination that shares an AccountId, matched
        // in the driver.
        assertEquals(16, pairs.size());
        assertTrue(pairs.containsAll(Arrays.asList("Smith|Acme Data Platform", "Wilson|Initech Licences", "Thomas|Stark Storage")));
        // Each CTO pairs with every opportunity of its account, and every contact of Initech's
        // account pairs with Initech Licences.
        assertEquals(Arrays.asList("Davis|Initech Licences", "Wilson|Initech Licences", "Anderson|Stark Grid", "Anderson|Stark Storage"),
            query(c, "SELECT c.LastName, o.Name FROM Contact c JOIN Opportunity o ON c.AccountId = o.AccountId"
                + " WHERE c.Title = 'CTO' OR o.Name = 'Initech Licences'"));
        assertEquals(Arrays.asList("Brown|Acme Corporation", "Jones|Acme Corporation", "Smith|Acme Corporation"), query(c, "SELECT LastName,"
            + " Account.Name FROM Contact WHERE UPPER(Account.Name) LIKE 'ACME%' ORDER BY Account.Name, LastName"));
        // The LEFT JOIN keeps accounts with no won opportunity and gives null for o.Name. Putting
        // IsWon in ON limits which opportunities match rather than removing accounts.
        assertEquals(Arrays.asList("Globex Inc|null", "Wayne Foods|null"), query(c, "SELECT a.Name, o.Name FROM Account a LEFT JOIN Opportunity o"
            + " ON o.AccountId = a.Id AND o.IsWon = true WHERE UPPER(a.Industry) = 'MANUFACTURING'"));
        assertEquals(Arrays.asList("Acme Corporation", "Initech", "Stark Energy"), query(c, "SELECT Name FROM Account"
            + " WHERE UPPER(Name) LIKE '%CORP%' OR Id IN (SELECT AccountId FROM Opportunity WHERE IsWon = true)"));
        // two of them are run while the rows are evaluated
        assertEquals(Arrays.asList("Acme Corporation", "Globex Inc", "Initech", "Umbrella Health", "Stark Energy"), query(c, "SELECT Name FROM Account"
            + " WHERE UPPER(Name) LIKE '%GLOBEX%' OR Id IN (SELECT AccountId FROM Opportunity WHERE IsWon = true)"
            + " OR Id IN (SELECT AccountId FROM Contact WHERE Title = 'Doctor')"));
        // a scalar sub-select: 14 contacts
        assertEquals(Arrays.asList("Umbrella Health", "Stark Energy"),
            query(c, "SELECT Name FROM Account WHERE NumberOfEmployees > (SELECT COUNT(Id) FROM Contact) * 100"));
        // The sub-select's average becomes one number that each outer row is compared with; the
        // rows are then sorted by Name.
        assertEquals(Arrays.asList("Stark Energy", "Umbrella Health"), query(c,
            "SELECT Name FROM Account WHERE NumberOfEmployees > (SELECT AVG(NumberOfEmployees) FROM Account) ORDER BY Name"));
        // Grouping on UPPER(StageName) is done in the driver. HAVING then drops groups whose
        // SUM(Amount) is 100000 or less.
        assertEquals(Arrays.asList("CLOSED LOST|1|260000.00", "CLOSED WON|3|639900.00"), query(c, "SELECT UPPER(StageName) AS U, COUNT(Id) AS N,"
            + " SUM(Amount) AS S FROM Opportunity GROUP BY UPPER(StageName) HAVING SUM(Amount) > 100000 ORDER BY U"));
        // STDEVP divides by n and STDDEV by n-1, so with 3 rows their ratio is sqrt(3/2):
        // 214559.50 × 1.2247 ≈ 262780.65.
        assertEquals(Arrays.asList("3|213300.0|214559.50223655908|262780.6499725579"),
            query(c, "SELECT COUNT(*), AVG(Amount), STDEVP(Amount), STDDEV(Amount) FROM Opportunity WHERE IsWon = true"));
        // The null industry sorts first, and LIMIT 3 is taken after DISTINCT.
        assertEquals(Arrays.asList("null", "ENERGY", "HEALTHCARE"), query(c, "SELECT DISTINCT UPPER(Industry) AS U FROM Account ORDER BY U LIMIT 3"));
        // Initech (7 characters) sorts before Acme Corporation (16).
        assertEquals(Arrays.asList("Initech", "Acme Corporation"), query(c, "SELECT Name FROM Account WHERE Industry = 'Technology' ORDER BY CHAR_LENGTH(Name)"));
        // Rows are sorted by employee count, descending, before LIMIT 2 takes the top two.
        assertEquals(Arrays.asList("STARK ENERGY", "UMBRELLA HEALTH"), query(c, "SELECT UPPER(Name) FROM Account ORDER BY NumberOfEmployees DESC LIMIT 2"));
    }

    @Test
    public void functionsAreEvaluatedOnEachRow() throws Exception
    {
        // CHAR_LENGTH gives 12, and SQRT gives 95.39, so the account has about 9100 employees
        // (95.39 squared).
        assertEquals(Arrays.asList("12|95.39392014169457"),
            query(c, "SELECT CHAR_LENGTH(Name) AS L, SQRT(NumberOfEmployees) AS R FROM Account WHERE Industry = 'Energy'"));
        // Worked through for Initech: INDEXOF is zero-based, so the e in Initech is at 4. TOSTRING
        // shows 85 employees, so SIGN(85-1000) = -1, LOG10(85) = 1.929 and LEAST(85, 100) = 85.
        // XML_ESCAPE turns < into &lt;, and ATAN2(1, 1) is pi/4.
        assertEquals(Arrays.asList("Initech|4|xx|-1|1.9294189257142929|85|a&lt;b|85|5|0.7853981633974483|1.0"), query(c, "SELECT Name,"
            + " INDEXOF(Name, 'e'), REPLICATE('x', 2), SIGN(NumberOfEmployees - 1000), LOG10(NumberOfEmployees), TOSTRING(NumberOfEmployees),"
            + " XML_ESCAPE('a<b'), LEAST(NumberOfEmployees, 100), DAYOFMONTH(CreatedDate), ATAN2(1, 1), EXP(0) FROM Account WHERE Name = 'Initech'"));
        // Amount * 2 is computed on each row before summing: Closed Lost's 260000 from the HAVING
        // query doubles to 520000.00.
        assertEquals(Arrays.asList("Closed Lost|520000.00", "Closed Won|1279800.00", "Negotiation|170001.00", "Prospecting|86000.00"),
            query(c, "SELECT StageName, SUM(Amount * 2) AS S FROM Opportunity GROUP BY StageName ORDER BY StageName"));
    }

    @Test
    public void whatSoqlHoldsIsSentAndTheRestStaysInTheDriver() throws Exception
    {
        // a whole SOQL query goes out as one
        List<String> sent = soql("SELECT Name FROM Account WHERE Industry = 'Energy'");
        // A plain filter on a field fits SOQL, so the whole statement is one query that carries
        // it.
        assertEquals(1, sent.size());
        assertTrue(sent.get(0), sent.get(0).contains("Industry = 'Energy'"));
        // a function SOQL lacks is neither in the select list nor in WHERE; the criterion it can hold is
        sent = soql("SELECT CHAR_LENGTH(Name) FROM Account WHERE UPPER(Name) = 'INITECH' AND Industry = 'Technology'");
        assertEquals(1, sent.size());
        // Neither UPPER nor CHAR_LENGTH appears anywhere in the sent text; the driver computes
        // both on the returned rows.
        assertFalse(sent.get(0), sent.get(0).contains("UPPER") || sent.get(0).contains("CHAR_LENGTH"));
        assertTrue(sent.get(0), sent.get(0).contains("Industry = 'Technology'"));
        // so is a sort on such a function
        sent = soql("SELECT Name FROM Account WHERE Industry = 'Technology' ORDER BY UPPER(BillingCity)");
        // Since the driver does the sort, no ORDER BY is sent at all.
        assertFalse(sent.get(0), sent.get(0).contains("ORDER BY"));
        // each joined object is read with its own criteria; none on the outer side of a LEFT join
        sent = soql("SELECT c.LastName, o.Name FROM Contact c JOIN Opportunity o ON c.AccountId = o.AccountId"
            + " WHERE c.Title = 'CTO' AND o.Amount > 1000");
        // A join on lookup columns sends one query per object, in FROM order: Contact first, then
        // Opportunity.
        assertEquals(2, sent.size());
        assertTrue(sent.get(0), sent.get(0).contains("FROM Contact") && sent.get(0).contains("Title = 'CTO'"));
        assertTrue(sent.get(1), sent.get(1).contains("FROM Opportunity") && sent.get(1).contains("Amount > 1000"));
        sent = soql("SELECT a.Name, o.Name FROM Account a LEFT JOIN Opportunity o ON o.AccountId = a.Id AND o.IsWon = true WHERE o.Amount > 1000");
        // Neither the IsWon criterion in ON nor the WHERE on o is sent, so the Opportunity query
        // has no WHERE.
        assertFalse(sent.get(1), sent.get(1).contains("WHERE"));
        // the select list the driver makes has unique names
        Statement st = c.createStatement();
        // Two result columns are labelled Name, so the second becomes Name1; it is read by
        // position 2.
        assertEquals("Name1", st.executeQuery("SELECT Name, UPPER(Name) AS Name FROM Account WHERE UPPER(Name) = 'INITECH'")
            .getMetaData().getColumnLabel(2));
        st.close();
        // an IN (SELECT ..) the driver applies runs once, before the outer query
        sent = soql("SELECT Name FROM Account WHERE UPPER(Name) LIKE '%CORP%' OR Id IN (SELECT AccountId FROM Opportunity WHERE IsWon = true)");
        // Two queries are sent: the sub-select first, whose AccountIds are then tested against
        // each Account row.
        assertEquals(2, sent.size());
        assertTrue(sent.get(0), sent.get(0).contains("FROM Opportunity WHERE IsWon = true"));
    }

    /** Bounds on one column that another bound makes redundant are dropped before the query goes out. */
    @Test
    public void boundsOnOneColumnAreCombined() throws Exception
    {
        String base = "SELECT Name FROM Account WHERE ";
        // Account.NumberOfEmployees is the same column, qualified. Since >= 1000 implies > 10,
        // only the stronger bound is sent.
        assertEquals(Arrays.asList("Acme Corporation", "Stark Energy", "Umbrella Health"),
            query(c, base + "NumberOfEmployees > 10 AND Account.NumberOfEmployees >= 1000 ORDER BY Name"));
        assertEquals(base + "NumberOfEmployees >= 1000 ORDER BY Name", sf.getLastQuery());
        assertEquals(Arrays.asList("Globex Inc", "Initech", "Wayne Foods"),
            query(c, base + "NumberOfEmployees < 10 OR NumberOfEmployees < 1000 ORDER BY Name"));
        // Under OR the weaker bound wins: < 10 implies < 1000, so only < 1000 is sent.
        assertEquals(base + "NumberOfEmployees < 1000 ORDER BY Name", sf.getLastQuery());
    }

    /** An OR in parentheses or a NOT beside an IN (SELECT ..) keeps its precedence. */
    @Test
    public void parenthesisedOrBesideInSubquery() throws Exception
    {
        // This must read as (Energy OR Technology) AND IN (...). If the AND bound first, Energy
        // accounts would pass whether or not they have a CEO.
        assertEquals(Arrays.asList("Acme Corporation"), query(c, "SELECT Name FROM Account WHERE (Industry = 'Energy'"
            + " OR Industry = 'Technology') AND Id IN (SELECT AccountId FROM Contact WHERE Title = 'CEO')"));
        // NOT applies only to the BETWEEN. It keeps accounts with fewer than 100 or more than 2000
        // employees that also have an Engineer.
        assertEquals(Arrays.asList("Initech", "Stark Energy"), query(c, "SELECT Name FROM Account WHERE NOT NumberOfEmployees"
            + " BETWEEN 100 AND 2000 AND Id IN (SELECT AccountId FROM Contact WHERE Title = 'Engineer')"));
    }
}
