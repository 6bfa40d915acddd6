package AlbeRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** D9, D11, P6: DML, queries and job procedures through the Bulk API 1.0. */
public class BulkV1Test
{
    private static SalesforceStandIn sf;

    @BeforeClass
    public static void start() throws Exception
    {
        sf = SalesforceStandIn.start(0);
    }

    @AfterClass
    public static void stop()
    {
        sf.stop();
    }

    private static List<String> sorted(List<String> rows)
    {
        Collections.sort(rows);
        return rows;
    }

    @Test
    public void bulkQueryWithAndWithoutChunking() throws Exception
    {
        Connection c = DmlTest.connect(sf, ";UseBulkAPI=true");
        assertEquals("[Acme Corporation|250000000, Initech|12500000]",
            DmlTest.query(c, "SELECT Name, AnnualRevenue FROM Account WHERE Industry = 'Technology' ORDER BY Name").toString());
        assertEquals("[true|0|READ|2|account]", DmlTest.query(c, "SELECT Success, Code, ErrorMessage, RowsAffected, ObjectName FROM LastResultInfo#TEMP").toString());
        c.close();
        // ChunkSize=2: seven accounts come back from four chunk batches; the first batch is not processed
        c = DmlTest.connect(sf, ";UseBulkAPI=true;ChunkSize=2");
        assertEquals(7, DmlTest.query(c, "SELECT Name, Industry FROM Account").size());
        assertEquals("[true|CANCELED|0, true|READ|1, true|READ|2, true|READ|2, true|READ|2]",
            sorted(DmlTest.query(c, "SELECT Success, ErrorMessage, RowsAffected FROM LastResultInfo#TEMP")).toString());
        c.close();
    }

    @Test
    public void bulkInsertUpdateDelete() throws Exception
    {
        Connection c = DmlTest.connect(sf, ";UseBulkAPI=true;WaitForBulkResults=true");
        for (String name : new String[] { "Bulk A", "Bulk B", "Bulk C" })
            DmlTest.update(c, "INSERT INTO Account#TEMP (Name, BillingCity) VALUES ('" + name + "', 'Bergen')");
        assertEquals(3, DmlTest.update(c, "INSERT INTO Account (Name, BillingCity) SELECT Name, BillingCity FROM Account#TEMP"));
        List<String> results = DmlTest.query(c, "SELECT Success, JobId, ObjectName, Id FROM LastResultInfo#TEMP");
        assertEquals(3, results.size());
        assertTrue(results.get(0), results.get(0).matches("true\\|750\\w+\\|Account\\|001\\w+"));
        assertEquals(3, DmlTest.update(c, "UPDATE Account SET Industry = 'Fishing' WHERE BillingCity = 'Bergen'"));
        assertEquals("[Bulk A|Fishing, Bulk B|Fishing, Bulk C|Fishing]",
            DmlTest.query(c, "SELECT Name, Industry FROM Account WHERE BillingCity = 'Bergen' ORDER BY Name").toString());
        assertEquals(3, DmlTest.update(c, "DELETE FROM Account WHERE BillingCity = 'Bergen'"));
        assertEquals(0, DmlTest.query(c, "SELECT Name FROM Account WHERE BillingCity = 'Bergen'").size());
        c.close();
    }
}
