/*
 * Opens one connection for the whole class and runs every cursor over the same Name-ordered
 * Account query, so the expected first row is Acme Corporation in each mode. describe() flattens
 * that first row into one line, which lets each combination of the three cursor flags be checked
 * with a single string comparison. The plan test builds resolvers from parsed statements using the
 * same connection's configuration.
 */
package AlbeRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** CdcSyncCursor adds the sync columns to a query's rows by its modes; RowSourceFactory picks the plan. */
public class CdcSyncTest extends StandInFixture
{
    private static SalesforceJdbcConnection connection;

    @BeforeClass
    public static void connect() throws Exception
    {
        // Cast to the driver class so the tests can call execute, prepare and getConfig directly.
        connection = (SalesforceJdbcConnection) DmlTest.connect(sf, "");
    }

    @AfterClass
    public static void close() throws Exception
    {
        connection.close();
    }

    private static CdcSyncCursor cursor(boolean addCDCFields, boolean cdcOnly, boolean syncOn) throws Exception
    {
        ResultCursor rows = new DataResultCursor(connection.execute(connection.prepare("SELECT Id, Name FROM Account ORDER BY Name"), 0), false, null);
        // The id field is passed as lower-case id although the column is named Id. The table name
        // set next is the value the expectations show in the version column.
        CdcSyncCursor c = new CdcSyncCursor(rows, addCDCFields, "id", false, cdcOnly, syncOn);
        c.setTableName("Account");
        return c;
    }

    /** The column names after Id and Name, and the values of the first row as text. */
    private static String describe(CdcSyncCursor c) throws Exception
    {
        StringBuilder sb = new StringBuilder();
        ColumnMeta[] columns = c.getColumns();
        // Moves to the first row; the test fails here if the query returned none.
        assertTrue(c.next());
        for (int i = 0; i < columns.length; i++)
        {
            Object v = c.getValue(i);
            // Columns 0 and 1 print bare values and later ones print name=value. A DateParser
            // value prints as now, so the sync start time never has to match the clock.
            sb.append(i > 0 ? " " : "").append(i < 2 ? "" : columns[i].getName() + "=").append(v instanceof DateParser ? "now" : String.valueOf(v));
        }
        return sb.toString();
    }

    @Test
    public void syncColumnsByMode() throws Exception
    {
        // Id of the first Account row in sf's data, which the cursor's first row must carry.
        String acme = sf.objects.get("account").rows.get(0).get("Id");
        assertEquals(acme + " Acme Corporation _cdatasync_active=true _cdatasync_start=now _cdatasync_end=null _cdatasync_operation=I "
            + "_cdatasync_version=Account", describe(cursor(true, false, false)));
        // Without addCDCFields the operation and version columns are left off.
        assertEquals(acme + " Acme Corporation _cdatasync_active=true _cdatasync_start=now _cdatasync_end=null", describe(cursor(false, false, false)));
        // cdc only: the start column holds the id
        CdcSyncCursor cdcOnly = cursor(true, true, false);
        assertEquals(acme + " Acme Corporation _cdatasync_active=true _cdatasync_start=" + acme + " _cdatasync_end=null", describe(cdcOnly));
        assertEquals(5, cdcOnly.getColumnCount());
        // Column 2 (active) is type 16 and column 3 (start) is type 93, the java.sql.Types codes
        // for BOOLEAN and TIMESTAMP.
        assertEquals(16, cdcOnly.getColumns()[2].getType());
        assertEquals(93, cdcOnly.getColumns()[3].getType());
        // syncOn without cdcOnly puts operation and version before start, and drops active and
        // end.
        assertEquals(acme + " Acme Corporation _cdatasync_operation=I _cdatasync_version=Account _cdatasync_start=now", describe(cursor(true, false, true)));
        // With cdcOnly set, syncOn changes nothing: the output equals the cdc-only line above.
        assertEquals(acme + " Acme Corporation _cdatasync_active=true _cdatasync_start=" + acme + " _cdatasync_end=null", describe(cursor(true, true, true)));
        // an id field the rows lack
        assertEquals(-1, CdcSyncCursor.findColumnIndex(cdcOnly.getColumns(), "Nope", false));
        // With the flag true the match is case-exact: ID misses, while Id is found at column 0.
        assertEquals(-1, CdcSyncCursor.findColumnIndex(cdcOnly.getColumns(), "ID", true));
        assertEquals(0, CdcSyncCursor.findColumnIndex(cdcOnly.getColumns(), "Id", true));
    }

    @Test
    public void planByRelationships() throws Exception
    {
        ConnectionConfig config = connection.getConfig();
        QueryFilter join = SessionHolder.parse("SELECT c.LastName, a.Name FROM Contact c INNER JOIN Account a ON c.AccountId = a.Id").getSelect();
        QueryFilter single = SessionHolder.parse("SELECT Name FROM Account").getSelect();
        RelationshipResolver joined = new RelationshipResolver(config, join, new ArrayList<Object>(), QueryUtil.collectTables(join), false);
        // A join between two objects yields a RelationshipQueryPlan.
        assertTrue(RowSourceFactory.createQueryPlan(joined, config, join, true) instanceof RelationshipQueryPlan);
        RelationshipResolver plain = new RelationshipResolver(config, single, new ArrayList<Object>(), QueryUtil.collectTables(single), false);
        // A single object gives exactly QueryPlan, not a subclass, because the classes are
        // compared for equality. A null resolver with the flag false gives the same.
        assertEquals(QueryPlan.class, RowSourceFactory.createQueryPlan(plain, config, single, true).getClass());
        assertEquals(QueryPlan.class, RowSourceFactory.createQueryPlan(null, config, single, false).getClass());
    }
}
