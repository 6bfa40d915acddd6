package AlbeRix;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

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

    private static Connection connect(String more) throws SQLException
    {
        return DriverManager.getConnection("jdbc:salesforce:User=alice@example.com;Password=Wonderland1;"
            + "SecurityToken=ALICETOKEN42;LoginURL=" + sf.getLoginUrl() + more);
    }

    private static List<String> query(Connection c, String sql) throws SQLException
    {
        Statement st = c.createStatement();
        ResultSet rs = st.executeQuery(sql);
        List<String> rows = new ArrayList<String>();
        int n = rs.getMetaData().getColumnCount();
        while (rs.next()) {
            StringBuilder b = new StringBuilder();
            for (int i = 1; i <= n; i++)
                b.append(i > 1 ? "|" : "").append(rs.getString(i));
            rows.add(b.toString());
        }
        st.close();
        return rows;
    }

    @Test
    public void bulkQuery() throws Exception
    {
        Connection c = connect(";UseBulkAPI=true");
        try {
            System.out.println(query(c, "SELECT Name, AnnualRevenue FROM Account WHERE Industry = 'Technology'"));
            Connection c2 = connect(";UseBulkAPI=true;ChunkSize=2");
            System.out.println(query(c2, "SELECT Name, Industry FROM Account"));
            System.out.println(query(c2, "SELECT Name, Industry FROM Account ORDER BY Name"));
        } finally {
            c.close();
        }
    }
}
