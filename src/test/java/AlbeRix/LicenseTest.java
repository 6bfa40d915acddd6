/*
 * Runs the SYS_ACTIVATELICENSE and SYS_INSTALLTRIALLICENSE procedures against a local licence
 * server that refuses both. The test expects each to fail with the server's reason and no licence
 * file to be written. A second connection with no LicenseServerURL must fail with its own message.
 * The server is stopped in a finally block.
 */
package AlbeRix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

import org.junit.Test;

/** The licence procedures reach the licence server, which refuses; nothing is installed. */
public class LicenseTest extends StandInFixture
{
    /**
     * Returns the SQLException message the statement must raise; if the statement succeeds, fail
     * throws, so the null return only satisfies the compiler.
     */
    private static String refusal(Connection c, String sql)
    {
        try
        {
            c.createStatement().executeQuery(sql);
        }
        catch (SQLException e)
        {
            return e.getMessage();
        }
        fail("installed a licence: " + sql);
        return null;
    }

    @Test
    public void licenceProceduresAreRefused() throws Exception
    {
        LicenseServerStandIn licences = LicenseServerStandIn.start(0);
        File file = new File(System.getProperty("java.io.tmpdir"), "alberix-licence-test.lic");
        // Removes a file left by an earlier run, so the exists check below reflects only this run.
        file.delete();
        try
        {
            Connection c = DmlTest.connect(sf, ";LicenseServerURL=" + licences.getUrl());
            String activate = refusal(c, "EXEC SYS_ACTIVATELICENSE @ProductKey = 'ABCD-EFGH', @FileLocation = '" + file.getPath() + "'");
            assertTrue(activate, activate.contains("refused the licence") && activate.contains("The product key cannot be activated"));
            String trial = refusal(c, "EXEC SYS_INSTALLTRIALLICENSE @Name = 'Alice', @Email = 'alice@example.com', @FileLocation = '" + file.getPath() + "'");
            assertTrue(trial, trial.contains("A trial licence cannot be installed"));
            assertFalse(file.exists());
            c.close();
            // No LicenseServerURL is set on this connection, so the procedure fails before any
            // server is contacted.
            c = DmlTest.connect(sf, "");
            String noServer = refusal(c, "EXEC SYS_INSTALLTRIALLICENSE @Name = 'Alice', @Email = 'alice@example.com', @FileLocation = '" + file.getPath() + "'");
            assertTrue(noServer, noServer.contains("no licence server is set"));
            c.close();
        }
        finally
        {
            licences.stop();
        }
    }
}
