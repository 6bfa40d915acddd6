package AlbeRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.List;

import org.junit.Test;

/** EXEC runs the .RSB script of the procedure and returns its rows. */
public class ProcedureTest extends StandInFixture
{
    @Test
    public void getUserInformation() throws Exception
    {
        Connection c = DmlTest.connect(sf, "");
        Statement s = c.createStatement();
        ResultSet rs = s.executeQuery("EXEC GetUserInformation");
        assertTrue(rs.next());
        assertEquals("alice@example.com", rs.getString("UserEmail"));
        assertEquals(sf.getOrganizationId(), rs.getString("OrganizationId"));
        c.close();
    }

    static String one(Connection c, String sql) throws Exception
    {
        List<String> rows = SelectTest.query(c, sql);
        assertEquals(rows.toString(), 1, rows.size());
        return rows.get(0);
    }

    /** Undelete, GetDeleted and GetUpdated over the recycle bin and the changes of the last hour; queryAll (ArchiveMode) sees deleted rows. */
    @Test
    public void undeleteGetDeletedGetUpdated() throws Exception
    {
        Connection c = DmlTest.connect(sf, "");
        String start = Instant.now().minusSeconds(3600).toString();
        String end = Instant.now().plusSeconds(3600).toString();
        DmlTest.update(c, "INSERT INTO Account (Name) VALUES ('Gone Co')");
        String id = one(c, "SELECT Id FROM Account WHERE Name = 'Gone Co'");
        assertEquals(1, DmlTest.update(c, "DELETE FROM Account WHERE Id = '" + id + "'"));
        assertEquals("[]", SelectTest.query(c, "SELECT Id FROM Account WHERE Name = 'Gone Co'").toString());
        Connection archive = DmlTest.connect(sf, ";ArchiveMode=true");
        assertEquals(id, one(archive, "SELECT Id FROM Account WHERE Name = 'Gone Co'"));
        archive.close();
        assertEquals(id, one(c, "EXEC GetDeleted @ObjectType = 'Account', @StartDate = '" + start + "', @EndDate = '" + end + "'").split("\\|")[0]);
        // SYS_DATA's GETDELETED
        DataRow in = new DataRow();
        in.set("Table", "Account");
        in.set("StartDate", start);
        in.set("EndDate", end);
        DataRow[] deleted = ScriptEngine.load("SYS_DATA.RSD").run("GETDELETED", in, c.unwrap(SalesforceJdbcConnection.class).getDataAccess().createContext(in));
        assertEquals(id, deleted[0].get("Id"));
        assertEquals("true|" + id, one(c, "EXEC Undelete @ID = '" + id + "'"));
        assertEquals(id, one(c, "SELECT Id FROM Account WHERE Name = 'Gone Co'"));
        assertEquals("[" + id + "]", SelectTest.query(c, "EXEC GetUpdated @ObjectType = 'Account', @StartDate = '" + start + "', @EndDate = '" + end + "'").toString());
        c.close();
    }

    @Test
    public void mergeAndConvertLead() throws Exception
    {
        Connection c = DmlTest.connect(sf, "");
        DmlTest.update(c, "INSERT INTO Account (Name) VALUES ('Merge Master'), ('Merge Other')");
        String master = one(c, "SELECT Id FROM Account WHERE Name = 'Merge Master'");
        String other = one(c, "SELECT Id FROM Account WHERE Name = 'Merge Other'");
        DmlTest.update(c, "INSERT INTO Contact (LastName, AccountId) VALUES ('Merged', '" + other + "')");
        Statement s = c.createStatement();
        ResultSet rs = s.executeQuery("EXEC Merge @ObjectType = 'Account', @MasterRecordId = '" + master + "', @RecordToMergeIds = '" + other + "'");
        assertTrue(rs.next());
        assertEquals(master, rs.getString("Id"));
        assertEquals("true", rs.getString("Success"));
        assertEquals(other, rs.getString("MergedRecordIds"));
        assertEquals(master, one(c, "SELECT AccountId FROM Contact WHERE LastName = 'Merged'"));
        assertEquals("[]", SelectTest.query(c, "SELECT Id FROM Account WHERE Name = 'Merge Other'").toString());

        rs = s.executeQuery("EXEC ConvertLead @LeadId = '00Q5g00000Lead1AAA', @ConvertedStatus = 'Closed - Converted'");
        assertTrue(rs.next());
        assertEquals("true", rs.getString("Success"));
        assertEquals(rs.getString("AccountId"), one(c, "SELECT Id FROM Account WHERE Name = 'Cobol Systems'"));
        assertEquals(rs.getString("ContactId"), one(c, "SELECT Id FROM Contact WHERE LastName = 'Hopper'"));
        assertEquals("true|Closed - Converted", one(c, "SELECT IsConverted, Status FROM Lead WHERE Id = '00Q5g00000Lead1AAA'"));
        try {
            s.executeQuery("EXEC ConvertLead @LeadId = '00Q5g00000Lead1AAA', @ConvertedStatus = 'Closed - Converted'");
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("CANNOT_UPDATE_CONVERTED_LEAD"));
        }
        c.close();
    }

    @Test
    public void getLimitInfo() throws Exception
    {
        Connection c = DmlTest.connect(sf, "");
        List<String> rows = SelectTest.query(c, "EXEC GetLimitInfo");
        assertEquals(2, rows.size());
        String[] api = rows.get(0).split("\\|");
        assertEquals("15000|DailyApiRequests", api[1] + "|" + api[2]);
        assertTrue(rows.get(0), Integer.parseInt(api[0]) > 0);
        c.close();
    }

    /** Faults and failed results of the procedures reach the caller as the SOAP API gives them. */
    @Test
    public void procedureFaults() throws Exception
    {
        Connection c = DmlTest.connect(sf, "");
        String[][] cases = {
            { "EXEC NoSuchProcedure", "The script [NoSuchProcedure.RSB] was not found." },
            { "EXEC Undelete @ID = '0015g00000AcmeCAAA'", "UNDELETE_FAILED:Entity is not in the recycle bin." },
            { "EXEC Undelete @ID = '42'", "MALFORMED_ID:malformed id 42." },
            { "EXEC GetDeleted @ObjectType = 'Account', @StartDate = '2024-02-01T00:00:00Z', @EndDate = '2024-01-01T00:00:00Z'",
                "INVALID_REPLICATION_DATE" },
            { "EXEC GetUpdated @ObjectType = 'Invoice', @StartDate = '2024-01-01T00:00:00Z', @EndDate = '2024-02-01T00:00:00Z'", "INVALID_TYPE" },
            { "EXEC ConvertLead @LeadId = '00Q5g00000Lead2AAA'", "REQUIRED_FIELD_MISSING" } };
        for (String[] t : cases) {
            try {
                SelectTest.query(c, t[0]);
                fail(t[0]);
            } catch (SQLException e) {
                assertTrue(t[0] + ": " + e.getMessage(), e.getMessage().contains(t[1]));
            }
        }
        String merge = one(c, "EXEC Merge @ObjectType = 'Account', @MasterRecordId = '0015g00000AcmeCAAA', @RecordToMergeIds = '0035g00000Con01AAA'");
        assertTrue(merge, merge.contains("INVALID_TYPE") && merge.contains("false"));
        c.close();
    }
}
