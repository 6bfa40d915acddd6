package AlbeRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** P1, P5: EXEC runs the .RSB script of the procedure and returns its rows. */
public class ProcedureTest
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
}
