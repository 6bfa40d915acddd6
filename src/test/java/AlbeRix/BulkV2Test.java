package AlbeRix;

import static AlbeRix.SelectTest.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Bulk API 2.0 jobs (UseBulkAPI=true, BulkAPIVersion=v2) through JDBC. */
public class BulkV2Test
{
    /**
     * The five accounts that RICH_SQL selects, in its descending AnnualRevenue order, as
     * pipe-joined rows.
     */
    private static final List<String> RICH = Arrays.asList("Stark Energy|720000000", "Umbrella Health|310000000",
        "Acme Corporation|250000000", "Globex Inc|98000000", "Wayne Foods|45000000");
    private static final String RICH_SQL = "SELECT Name, AnnualRevenue FROM Account WHERE AnnualRevenue > 20000000 ORDER BY AnnualRevenue DESC";

    /**
     * Static so the static connect() can reach it; start() replaces it before every test.
     */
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

    /**
     * A non-empty argument must begin with ';', because it is appended directly after the fixed
     * properties.
     */
    private static Connection connect(String more) throws SQLException
    {
        return DmlTest.connect(sf, ";UseBulkAPI=true;BulkAPIVersion=v2;BulkPollingInterval=10" + more);
    }

    @Test
    public void queriesThroughABulkJob() throws Exception
    {
        // API 62.0 reads the resultPages list, 3 rows a page here; the job is deleted after the last page
        sf.bulk2.pageRows = 3;
        Connection c = connect("");
        try {
            assertEquals(RICH, query(c, RICH_SQL));
            // An empty job map shows the driver deleted the job once it had read the last page.
            assertTrue(sf.bulk2.jobs.isEmpty());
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
            // The rest of the first set is rows 2 to 5, which shows that its page position was not
            // disturbed by the other query.
            assertEquals(RICH.subList(1, 5), SelectTest.rows(first));
            assertTrue(sf.bulk2.jobs.isEmpty());
            // a job the org fails ends the query with its state, and is deleted
            try {
                query(c, "SELECT Name FROM Account WHERE NumberOfEmployees = 'many'");
                fail();
            } catch (SQLException e) {
                assertEquals("Query failed with state: [failed]", e.getMessage());
            }
            assertTrue(sf.bulk2.jobs.isEmpty());
        } finally {
            c.close();
        }
    }

    @Test
    public void uploadsATempTableThroughIngestJobs() throws Exception
    {
        // BulkUploadLimit=2 splits the three temp rows into two ingest jobs.
        Connection c = connect(";WaitForBulkResults=true;BulkUploadLimit=2");
        try {
            Statement st = c.createStatement();
            for (String n : new String[] {"Bulk One", "Bulk Two", "Bulk Three"})
                st.executeUpdate("INSERT INTO Account#TEMP (Name, Industry) VALUES ('" + n + "', 'Retail')");
            // two jobs (2 rows and 1), whose records are read back together
            assertEquals(3, st.executeUpdate("INSERT INTO Account (Name, Industry) SELECT Name, Industry FROM Account#TEMP"));
            List<String> results = query(c, "SELECT Success, RowsAffected, ObjectName, Id FROM LastResultInfo#TEMP");
            assertEquals(3, results.size());
            // When waiting, every record gets its own row with RowsAffected 1 and an 18-character
            // Id.
            assertTrue(results.get(0), results.get(0).matches("true\\|1\\|Account\\|001\\w{15}"));
            // an update of them: the ids its WHERE selects, with the SET value
            assertEquals(3, st.executeUpdate("UPDATE Account SET Industry = 'Energy' WHERE Name LIKE 'Bulk%'"));
            // Sorted by name, One comes before Three, and Three before Two.
            assertEquals(Arrays.asList("Bulk One|Energy", "Bulk Three|Energy", "Bulk Two|Energy"),
                query(c, "SELECT Name, Industry FROM Account WHERE Name LIKE 'Bulk%' ORDER BY Name"));
            // an update that matches no record changes none
            assertEquals(0, st.executeUpdate("UPDATE Account SET Industry = 'Energy' WHERE Name = 'Nobody'"));
        } finally {
            c.close();
        }
    }

    @Test
    public void uploadChunksAndFailures() throws Exception
    {
        Connection c = connect(";WaitForBulkResults=true");
        try {
            Statement st = c.createStatement();
            st.executeUpdate("INSERT INTO Contact#TEMP (LastName, Title) VALUES ('Ada', 'Chief')");
            // The NULL LastName is what the org refuses.
            st.executeUpdate("INSERT INTO Contact#TEMP (LastName, Title) VALUES (NULL, 'Nobody')");
            // the row the org refuses is counted out and keeps its message and original values
            assertEquals(1, st.executeUpdate("INSERT INTO Contact (LastName, Title) SELECT LastName, Title FROM Contact#TEMP"));
            List<String> results = query(c, "SELECT Success, ErrorMessage, Id FROM LastResultInfo#TEMP");
            // A successful row has an empty ErrorMessage between the pipes.
            assertTrue(results.get(0), results.get(0).matches("true\\|\\|003\\w{15}"));
            // The refused row's values come back as a CSV line, with its null LastName shown as
            // #N/A.
            assertEquals("false|REQUIRED_FIELD_MISSING:Required fields are missing: [LastName]|#N/A,Nobody", results.get(1));
        } finally {
            c.close();
        }
        // without waiting: one job per BulkUploadLimit rows, one result row per job with its row count
        c = connect(";BulkUploadLimit=2");
        try {
            Statement st = c.createStatement();
            for (String n : new String[] {"Chunk One", "Chunk Two", "Chunk Three"})
                st.executeUpdate("INSERT INTO Account#TEMP (Name) VALUES ('" + n + "')");
            assertEquals(3, st.executeUpdate("INSERT INTO Account (Name) SELECT Name FROM Account#TEMP"));
            List<String> results = query(c, "SELECT Success, RowsAffected, JobId FROM LastResultInfo#TEMP");
            // Three rows at two a job give two jobs, so there are two result rows, carrying counts
            // 2 and 1.
            assertEquals(2, results.size());
            assertTrue(results.toString(), results.get(0).startsWith("true|2|750") && results.get(1).startsWith("true|1|750"));
        } finally {
            c.close();
        }
    }

    @Test(timeout = 60000)
    public void keepsValuesAndEndsAnAbortedWait() throws Exception
    {
        // Because of WaitForBulkResults, the UPDATE below blocks on its job. The thread below
        // aborts that job through the second connection, other.
        Connection c = connect(";WaitForBulkResults=true;BulkPollingInterval=300");
        final Connection other = connect("");
        try {
            Statement st = c.createStatement();
            st.executeUpdate("INSERT INTO Account#TEMP (Name, BillingCity) VALUES ('The \"Quoted\" Co, Ltd', 'Q1')");
            st.executeUpdate("INSERT INTO Account#TEMP (Name, BillingCity) VALUES ('Up^Down AS', 'Q1')");
            // quotes and the ^ delimiter reach the org as given
            assertEquals(2, st.executeUpdate("INSERT INTO Account (Name, BillingCity) SELECT Name, BillingCity FROM Account#TEMP"));
            // The names are read back unchanged, including the quotes, the comma and the ^.
            assertEquals(Arrays.asList("The \"Quoted\" Co, Ltd", "Up^Down AS"), query(c, "SELECT Name FROM Account WHERE BillingCity = 'Q1' ORDER BY Name"));
            // a job aborted from another connection ends the wait for its results
            new Thread() {
                public void run() {
                    try {
                        while (true) {
                            for (SalesforceStandInBulk2.Job job : sf.bulk2.jobs.values().toArray(new SalesforceStandInBulk2.Job[0]))
                                if (job.kind.equals("ingest") && job.state.equals("UploadComplete")) {
                                    query(other, "EXEC CloseJobV2 @JobId = '" + job.id + "', @State = 'Aborted', @JobType = 'INGEST'");
                                    return;
                                }
                            Thread.sleep(10);
                        }
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }.start();
            try {
                // Blocks until the watcher thread aborts the job, then throws.
                st.executeUpdate("UPDATE Account SET Industry = 'Retail' WHERE BillingCity = 'Q1'");
                fail();
            } catch (SQLException e) {
                assertEquals("Bulk statement failed with state: [Aborted]", e.getMessage());
            }
        } finally {
            // Closes the watcher's connection first, and both close even when an assertion fails.
            other.close();
            c.close();
        }
    }

    @Test
    public void runsTheJobProceduresV2() throws Exception
    {
        Connection c = connect("");
        try {
            // The fields of the row are id, state, the literal V2Ingest, and the content URL under
            // v58.0 that the upload uses.
            String[] job = query(c, "EXEC CreateJobV2 @ObjectName = 'Contact', @Action = 'insert'").get(0).split("\\|");
            assertEquals("Open|V2Ingest|services/data/v58.0/jobs/ingest/" + job[0] + "/batches", job[1] + "|" + job[2] + "|" + job[3]);
            assertEquals("[true]", query(c, "EXEC UploadJobDataV2 @ContentUrl = '" + job[3] + "', @Content = 'LastName,Title\nProc,Tester\n'").toString());
            // JobType UNKNOWN: not a query job, so the ingest job
            assertEquals("[true]", query(c, "EXEC CloseJobV2 @JobId = '" + job[0] + "', @State = 'UploadComplete'").toString());
            String info = "EXEC GetJobInfoV2 @JobId = '" + job[0] + "'";
            String[] row = query(c, info).get(0).split("\\|");
            // Without @JobType the row reports InProgress in column 9; asking as INGEST below
            // gives JobComplete.
            assertEquals("Contact|insert|InProgress", row[0] + "|" + row[1] + "|" + row[9]);
            assertTrue(query(c, info + ", @JobType = 'INGEST'").get(0).contains("|1|0|JobComplete|"));
            List<String> records = query(c, "SELECT * FROM JobRecordResultsV2 WHERE JobId = '" + job[0] + "' AND RecordState = 'Successful' AND ColumnDelimiter = 'COMMA'");
            // Each record row holds the id, the success flag, the uploaded CSV line, the job id,
            // the filter state and the delimiter.
            assertTrue(records.toString(), records.get(0).matches("003\\w{15}\\|true\\|Proc,Tester\\|" + job[0] + "\\|Successful\\|COMMA"));
            assertEquals("[true]", query(c, "EXEC DeleteJobV2 @JobId = '" + job[0] + "'").toString());
            // Once the job is deleted, GetJobInfoV2 returns no row.
            assertEquals(0, query(c, info).size());
            // an aborted job leaves its rows unprocessed
            job = query(c, "EXEC CreateJobV2 @ObjectName = 'Contact', @Action = 'insert'").get(0).split("\\|");
            query(c, "EXEC UploadJobDataV2 @ContentUrl = '" + job[3] + "', @Content = 'LastName\nLeft\n'");
            assertEquals("[true]", query(c, "EXEC CloseJobV2 @JobId = '" + job[0] + "', @State = 'Aborted', @JobType = 'INGEST'").toString());
            // The row of the aborted job has no id and a false success flag, and keeps its
            // uploaded value Left.
            assertEquals("[null|false|Left|" + job[0] + "|Unprocessed|COMMA]", query(c, "SELECT * FROM JobRecordResultsV2 WHERE JobId = '"
                + job[0] + "' AND RecordState = 'Unprocessed' AND ColumnDelimiter = 'COMMA'").toString());
            // MultiPartRequest: the job is created with the data of CSVFilePath
            java.io.File csv = java.io.File.createTempFile("bulkv2", ".csv");
            csv.deleteOnExit();
            // The file holds a CSV header and one contact row. CreateJobV2 reads it from
            // CSVFilePath.
            java.nio.file.Files.write(csv.toPath(), "LastName,Title\nFile,Clerk\n".getBytes("UTF-8"));
            job = query(c, "EXEC CreateJobV2 @ObjectName = 'Contact', @Action = 'insert', @MultiPartRequest = 'true', @CSVFilePath = '"
                + csv.getPath() + "'").get(0).split("\\|");
            // The data goes with the create request, so the job is already in UploadComplete.
            assertEquals("UploadComplete", job[1]);
            query(c, "EXEC GetJobInfoV2 @JobId = '" + job[0] + "'");
            // The contact from the file is now stored.
            assertEquals("[File|Clerk]", query(c, "SELECT LastName, Title FROM Contact WHERE LastName = 'File'").toString());
            // a query job's results, one record a set, with the locator of the next set
            String id = query(c, "EXEC CreateJobV2 @Action = 'query', @Query = 'SELECT Name FROM Account WHERE Industry = ''Technology'' ORDER BY Name'").get(0).split("\\|")[0];
            // GetJobInfoV2 is called twice on the query job, and neither result is checked.
            query(c, "EXEC GetJobInfoV2 @JobId = '" + id + "'");
            query(c, "EXEC GetJobInfoV2 @JobId = '" + id + "'");
            // @MaxRecords = 1 returns one record per set. With Encoding NONE the content is the
            // raw quoted CSV, and MQ is the locator of the next set.
            assertEquals("[true|MQ|null|\"Name\"\n\"Acme Corporation\"\n]", query(c, "EXEC QueryResultsV2 @JobId = '" + id + "', @MaxRecords = '1', @Encoding = 'NONE'").toString());
            // Passing the locator MQ fetches the second set. Without @Encoding the content comes
            // back encoded, and a null locator ends the sets.
            assertEquals("[true|null|null|Ik5hbWUiCiJJbml0ZWNoIgo=]", query(c, "EXEC QueryResultsV2 @JobId = '" + id + "', @MaxRecords = '1', @Locator = 'MQ'").toString());
        } finally {
            c.close();
        }
    }
}
