package AlbeRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** DML, queries and job procedures through the Bulk API 1.0. */
public class BulkV1Test
{
    /**
     * Set in start() and shut down in stop(); each test method sees its own instance.
     */
    private SalesforceStandIn sf;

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

    /**
     * Sorts the list in place and returns that same list, so it needs a modifiable list. It gives
     * chunk batch rows, whose order is not fixed, a fixed order to compare against a literal.
     */
    private static List<String> sorted(List<String> rows)
    {
        Collections.sort(rows);
        return rows;
    }

    @Test(timeout = 60000)
    public void bulkQueryWithAndWithoutChunking() throws Exception
    {
        // A fresh directory is passed as TemporaryDirectory so the test can check below that
        // nothing is left in it.
        File work = Files.createTempDirectory("bulk").toFile();
        Connection c = DmlTest.connect(sf, ";UseBulkAPI=true;TemporaryDirectory=" + work);
        // Only the two Technology accounts match, and ORDER BY makes the result order fixed.
        assertEquals("[Acme Corporation|250000000, Initech|12500000]",
            SelectTest.query(c, "SELECT Name, AnnualRevenue FROM Account WHERE Industry = 'Technology' ORDER BY Name").toString());
        // the query's work folder under TemporaryDirectory is gone once its rows are read
        assertEquals(0, work.list().length);
        // The delete can only remove the folder because the assertion above has proved it empty.
        work.delete();
        // RowsAffected is 2, matching the two Technology rows read above; ErrorMessage carries
        // READ and ObjectName is in lower case.
        assertEquals("[true|0|READ|2|account]", SelectTest.query(c, "SELECT Success, Code, ErrorMessage, RowsAffected, ObjectName FROM LastResultInfo#TEMP").toString());
        // a relationship path is read by the bulk query too
        assertEquals("[Brown|Acme Corporation, Jones|Acme Corporation, Smith|Acme Corporation]",
            SelectTest.query(c, "SELECT LastName, Account.Name FROM Contact WHERE Account.Name LIKE 'acme%' ORDER BY LastName").toString());
        // an aggregate is no bulk query: it goes through SOAP (the last SOQL the stand-in saw)
        assertEquals("[Manufacturing|2, Technology|2]", SelectTest.query(c, "SELECT Industry, COUNT(Id) FROM Account GROUP BY Industry HAVING COUNT(Id) > 1 ORDER BY Industry").toString());
        assertTrue(sf.getLastQuery(), sf.getLastQuery().contains("GROUP BY Industry"));
        c.close();
        // ChunkSize=2: seven accounts come back from four chunk batches; the first batch is not processed
        c = DmlTest.connect(sf, ";UseBulkAPI=true;ChunkSize=2");
        // Seven accounts in chunks of two give batches of 2, 2, 2 and 1, whose rows add up to the
        // seven counted here.
        assertEquals(7, SelectTest.query(c, "SELECT Name, Industry FROM Account").size());
        // Sorting puts the CANCELED row first because C sorts before R. The four READ rows hold
        // 1+2+2+2 = 7 rows, and the unprocessed batch reports 0.
        assertEquals("[true|CANCELED|0, true|READ|1, true|READ|2, true|READ|2, true|READ|2]",
            sorted(SelectTest.query(c, "SELECT Success, ErrorMessage, RowsAffected FROM LastResultInfo#TEMP")).toString());
        c.close();
        // results held back until the chunk batches have reported, two result sets a batch
        sf.bulk.resultRows = 1;
        // BulkQueueResults=true is the only change from the connection above; the row count must
        // still come out the same.
        c = DmlTest.connect(sf, ";UseBulkAPI=true;ChunkSize=2;BulkQueueResults=true");
        // Still 7 rows: the result sets that are held back and split must neither drop nor repeat
        // a record.
        assertEquals(7, SelectTest.query(c, "SELECT Name, Industry FROM Account").size());
        c.close();
    }

    @Test(timeout = 60000)
    public void nullsAndAFailedBatch() throws Exception
    {
        // No ChunkSize is given here, so each query below runs as one bulk batch.
        Connection c = DmlTest.connect(sf, ";UseBulkAPI=true");
        // empty CSV values are nulls, as over SOAP, also where the driver finishes the query
        assertEquals("[Blue Sky Partners|null|null]",
            SelectTest.query(c, "SELECT Name, Industry, SQRT(NumberOfEmployees) FROM Account WHERE Name = 'Blue Sky Partners'").toString());
        // a batch the org fails ends the query at once with its message
        try {
            SelectTest.query(c, "SELECT Name FROM Account WHERE NumberOfEmployees = 'many'");
            // Reached only if the failed batch raises no SQLException.
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Batch has failed: InvalidBatch : Failed to process query: MALFORMED_QUERY"));
        }
        c.close();
    }

    @Test
    public void bulkInsertUpdateDelete() throws Exception
    {
        // WaitForBulkResults=true makes LastResultInfo#TEMP hold one row per record with its Id,
        // which the checks below depend on.
        Connection c = DmlTest.connect(sf, ";UseBulkAPI=true;WaitForBulkResults=true");
        // Fills Account#TEMP with three rows that share BillingCity Bergen, so later statements
        // can select them by city.
        for (String name : new String[] { "Bulk A", "Bulk B", "Bulk C" })
            DmlTest.update(c, "INSERT INTO Account#TEMP (Name, BillingCity) VALUES ('" + name + "', 'Bergen')");
        // The INSERT ... SELECT loads all three temp rows at once and returns their count.
        assertEquals(3, DmlTest.update(c, "INSERT INTO Account (Name, BillingCity) SELECT Name, BillingCity FROM Account#TEMP"));
        List<String> results = SelectTest.query(c, "SELECT Success, JobId, ObjectName, Id FROM LastResultInfo#TEMP");
        assertEquals(3, results.size());
        // The regular expression checks for four fields in a row: Success true, a job id, the
        // object name and a record id.
        assertTrue(results.get(0), results.get(0).matches("true\\|750\\w+\\|Account\\|001\\w+"));
        // The WHERE clause selects the three inserted records by city, so the count must be 3.
        assertEquals(3, DmlTest.update(c, "UPDATE Account SET Industry = 'Fishing' WHERE BillingCity = 'Bergen'"));
        assertEquals("[Bulk A|Fishing, Bulk B|Fishing, Bulk C|Fishing]",
            SelectTest.query(c, "SELECT Name, Industry FROM Account WHERE BillingCity = 'Bergen' ORDER BY Name").toString());
        // Deletes the same three records, leaving no Bergen account for the check below.
        assertEquals(3, DmlTest.update(c, "DELETE FROM Account WHERE BillingCity = 'Bergen'"));
        assertEquals(0, SelectTest.query(c, "SELECT Name FROM Account WHERE BillingCity = 'Bergen'").size());
        c.close();
    }

    @Test
    public void batchesResultsAndFailedRows() throws Exception
    {
        // CSV batches of two rows; a row without the required LastName fails with the org's message
        Connection c = DmlTest.connect(sf, ";UseBulkAPI=true;WaitForBulkResults=true;BulkAPIContentType=CSV;BatchSize=2");
        // The second of the three temp rows gives no LastName. With BatchSize=2 the rows go out as
        // batch one (Bulkx and the row without LastName) and batch two (Bulky).
        DmlTest.update(c, "INSERT INTO Contact#TEMP (LastName, Title) VALUES ('Bulkx', 'B1')");
        DmlTest.update(c, "INSERT INTO Contact#TEMP (Title) VALUES ('B1')");
        DmlTest.update(c, "INSERT INTO Contact#TEMP (LastName, Title) VALUES ('Bulky', 'B1')");
        // Two of the three rows are stored; the refused row is not counted.
        assertEquals(2, DmlTest.update(c, "INSERT INTO Contact (LastName, Title) SELECT LastName, Title FROM Contact#TEMP"));
        List<String> results = SelectTest.query(c, "SELECT Success, ErrorMessage, BatchId FROM LastResultInfo#TEMP");
        // The trailing BatchId is cut off so only Success and the org's message are compared.
        assertEquals("false|REQUIRED_FIELD_MISSING:Required fields are missing: [LastName]", results.get(1).substring(0, results.get(1).lastIndexOf('|')));
        // Rows one and three sit in different batches, so the BatchId at the end of the third row
        // must not end the first one.
        assertTrue(results.toString(), !results.get(0).endsWith(results.get(2).substring(results.get(2).lastIndexOf('|'))));
        c.close();
        // without waiting, each batch gives its job and batch id and row count, no record ids
        c = DmlTest.connect(sf, ";UseBulkAPI=true;WaitForBulkResults=false");
        // Only the one Bulkx contact matches.
        assertEquals(1, DmlTest.update(c, "UPDATE Contact SET Title = 'B2' WHERE LastName = 'Bulkx'"));
        results = SelectTest.query(c, "SELECT Success, RowsAffected, JobId, Id FROM LastResultInfo#TEMP");
        // Without waiting there is one row per batch, and its Id is null.
        assertTrue(results.toString(), results.size() == 1 && results.get(0).matches("true\\|1\\|750\\w+\\|null"));
        assertEquals("[Bulkx|B2]", SelectTest.query(c, "SELECT LastName, Title FROM Contact WHERE LastName = 'Bulkx'").toString());
        // the open job is reused; once closed, the load starts again on a new job
        String jobId = results.get(0).split("\\|")[2];
        SelectTest.query(c, "EXEC CloseJob @JobId = '" + jobId + "'");
        assertEquals(1, DmlTest.update(c, "UPDATE Contact SET Title = 'B3' WHERE LastName = 'Bulkx'"));
        results = SelectTest.query(c, "SELECT JobId FROM LastResultInfo#TEMP");
        // Only JobId was selected, so the whole row is the id; it must differ from the id of the
        // job closed above.
        assertTrue(results.toString(), results.size() == 1 && !results.get(0).equals(jobId));
        c.close();
    }

    @Test
    public void jobProcedures() throws Exception
    {
        // No UseBulkAPI here: the procedures are called directly. ApiVersion 57.0 shows up in the
        // job row checked below.
        Connection c = DmlTest.connect(sf, ";LoginURL=" + sf.getBaseUrl() + ";ApiVersion=57.0");
        String job = SelectTest.query(c, "EXEC CreateJob @ObjectName = 'Account', @Action = 'insert', @ContentType = 'CSV'").get(0);
        // The first column of the CreateJob row is the job id.
        String jobId = job.substring(0, job.indexOf('|'));
        // The row begins with the id twice, then object, action and API version, and it holds the
        // Open state further on.
        assertTrue(job, job.startsWith(jobId + "|" + jobId + "|Account|insert|57.0|") && job.contains("|Open|"));
        // The aggregate is CSV text: a header and two rows. The second row leaves Name empty.
        String batch = SelectTest.query(c, "EXEC CreateBatch @JobId = '" + jobId + "', @Aggregate = 'Name,BillingCity\nProc A,Rome\n,Rome', @ContentType = 'CSV'").get(0);
        String batchId = batch.substring(0, batch.indexOf('|'));
        // The counts 1 and 2 appear before the Completed state for the two rows sent.
        // GetBatchResults below shows one of them created and one refused.
        assertTrue(batch, batch.contains("|1|2|Completed|"));
        assertTrue(SelectTest.query(c, "EXEC GetJobBatchIds @JobId = '" + jobId + "'").toString().startsWith("[" + batchId + "|Completed|"));
        // GetBatch must return exactly the row that CreateBatch returned.
        assertEquals("[" + batch + "]", SelectTest.query(c, "EXEC GetBatch @JobId = '" + jobId + "', @BatchId = '" + batchId + "'").toString());
        List<String> results = SelectTest.query(c, "EXEC GetBatchResults @JobId = '" + jobId + "', @BatchId = '" + batchId + "'");
        // The first result row starts with a created record id; the second has no id, false flags,
        // and the missing-field error.
        assertTrue(results.toString(), results.get(0).matches("001\\w+\\|true\\|true\\|.*") && results.get(1).contains("|false|false|null|REQUIRED_FIELD_MISSING:"));
        assertTrue(SelectTest.query(c, "EXEC CloseJob @JobId = '" + jobId + "'").get(0).contains("|Closed|"));
        // GetJob on the closed job reports the counts its batch left behind, followed by Closed.
        assertTrue(SelectTest.query(c, "EXEC GetJob @JobId = '" + jobId + "'").get(0).contains("|1|0|0|0|1|1|2|0|Closed|"));
        // a closed job takes no batch; a batch needs its job
        String[][] errors = { { "EXEC CreateBatch @JobId = '" + jobId + "', @Aggregate = 'Name\nProc B', @ContentType = 'CSV'",
            "InvalidJobState: Job " + jobId + " is not open" }, { "EXEC GetBatch @BatchId = '" + batchId + "'", "The attribute JobId is required by GetBatch." } };
        // Each pair holds a statement and a fragment its error message must contain: a batch for a
        // closed job, and a GetBatch without JobId.
        for (String[] t : errors) {
            try {
                SelectTest.query(c, t[0]);
                // fail() takes the statement as its message, so a failure names the call that did
                // not throw.
                fail(t[0]);
            } catch (SQLException e) {
                // Only a fragment is checked, because each message holds more text around it.
                assertTrue(e.getMessage(), e.getMessage().contains(t[1]));
            }
        }
        // a query job read back by QueryBatch, then aborted; QueryBatch also runs a query of its own
        job = SelectTest.query(c, "EXEC CreateJob @ObjectName = 'Account', @Action = 'query', @ContentType = 'CSV'").get(0);
        jobId = job.substring(0, job.indexOf('|'));
        // The doubled quotes escape the quotes around Technology inside the SQL string literal.
        batch = SelectTest.query(c, "EXEC CreateBatch @JobId = '" + jobId + "', @Aggregate = 'SELECT Name FROM Account WHERE Industry = ''Technology''', @ContentType = 'CSV'").get(0);
        batchId = batch.substring(0, batch.indexOf('|'));
        // QueryBatch puts the job id and batch id in front of every name it reads back.
        assertEquals("[" + jobId + "|" + batchId + "|Acme Corporation, " + jobId + "|" + batchId + "|Initech]",
            SelectTest.query(c, "EXEC QueryBatch @JobId = '" + jobId + "', @BatchId = '" + batchId + "'").toString());
        assertTrue(SelectTest.query(c, "EXEC AbortJob @JobId = '" + jobId + "'").get(0).contains("|Aborted|"));
        // With @Query, QueryBatch makes its own job instead of using one of those above, and
        // @ChunkSize splits it into batches of three.
        results = SelectTest.query(c, "EXEC QueryBatch @Query = 'SELECT Name FROM Account WHERE Industry != ''Technology''', @ChunkSize = '3'");
        // All six rows come back; with chunks of three they are read from more than one batch.
        assertEquals(6, results.size());
        // Column 1 is the batch id, as in the QueryBatch row above. The first and last rows differ
        // there, so they came from different batches.
        assertTrue(results.toString(), !results.get(0).split("\\|")[1].equals(results.get(5).split("\\|")[1]));
        c.close();
    }
}
