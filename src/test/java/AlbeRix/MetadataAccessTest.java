package AlbeRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** D6: the JDBC DatabaseMetaData through the exec model and the Salesforce data access. */
public class MetadataAccessTest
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

    private static Connection connect(String more) throws SQLException
    {
        return DriverManager.getConnection("jdbc:salesforce:User=alice@example.com;Password=Wonderland1;"
            + "SecurityToken=ALICETOKEN42;LoginURL=" + sf.getLoginUrl() + more);
    }

    @Test
    public void tablesAndKeysComeThroughTheExecModel() throws Exception
    {
        Connection c = connect("");
        try {
            DatabaseMetaData md = c.getMetaData();
            List<String> tables = SelectTest.rows(md.getTables(null, null, "%", new String[] { "TABLE", "VIEW" }));
            assertTrue(tables.toString(), tables.containsAll(Arrays.asList("null|null|Contact|TABLE|Contact", "null|null|Formulas|VIEW|"
                + "This table lists formulas for the specified TableName.")));
            assertEquals(Arrays.asList("null|null|Contact|Id|1|PK_Contact_Id"), SelectTest.rows(md.getPrimaryKeys(null, null, "Contact")));
            assertEquals(Arrays.asList("null|null|Account|Id|null|null|Contact|AccountId|1|AccountId_Account"),
                SelectTest.rows(md.getImportedKeys(null, null, "Contact")));
            assertEquals(Arrays.asList("null|null|User|Id|1|PK_User_Id"), SelectTest.rows(md.getPrimaryKeys(null, null, "User")));
            try {
                md.getPrimaryKeys(null, null, "Foo");
                fail();
            } catch (SQLException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("INVALID_TYPE: sObject type 'Foo' is not supported."));
            }
        } finally {
            c.close();
        }
    }
}
