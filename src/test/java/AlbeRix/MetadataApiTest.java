package AlbeRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** D17 DDL and P8: tables and fields made, changed and dropped through the Metadata API. */
public class MetadataApiTest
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

    private static Connection connect() throws SQLException
    {
        return DriverManager.getConnection("jdbc:salesforce:User=alice@example.com;Password=Wonderland1;"
            + "SecurityToken=ALICETOKEN42;LoginURL=" + sf.getLoginUrl());
    }

    private static String columns(Statement st, String table) throws SQLException
    {
        ResultSetMetaData md = st.executeQuery("SELECT * FROM " + table).getMetaData();
        StringBuilder b = new StringBuilder();
        for (int i = 1; i <= md.getColumnCount(); i++)
            b.append(i > 1 ? "," : "").append(md.getColumnName(i));
        return b.toString();
    }

    @Test
    public void createAlterDropTable() throws Exception
    {
        Connection c = connect();
        Statement st = c.createStatement();
        st.execute("CREATE TABLE Widget__c (Color VARCHAR(40) NOT NULL, Qty INT)");
        assertEquals("Id,Name,CreatedDate,color__c,qty__c", columns(st, "Widget__c"));
        st.execute("ALTER TABLE Widget__c ADD Weight DOUBLE");
        assertEquals("Id,Name,CreatedDate,color__c,qty__c,weight__c", columns(st, "Widget__c"));
        st.execute("ALTER TABLE Widget__c DROP COLUMN qty__c");
        assertEquals("Id,Name,CreatedDate,color__c,weight__c", columns(st, "Widget__c"));
        st.execute("DROP TABLE Widget__c");
        try {
            st.executeQuery("SELECT * FROM Widget__c");
            fail("a dropped table is gone");
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("INVALID_TYPE"));
        }
        c.close();
    }
}
