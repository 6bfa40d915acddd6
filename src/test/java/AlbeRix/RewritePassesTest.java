package AlbeRix;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** D3: the rewrite passes the driver runs over a query before it goes to Salesforce. */
public class RewritePassesTest extends StandInFixture
{
    private static Connection c;

    @BeforeClass
    public static void connect() throws Exception
    {
        c = DmlTest.connect(sf, "");
    }

    @AfterClass
    public static void close() throws Exception
    {
        c.close();
    }

    @Test
    public void boundsOnOneColumnAreCombined() throws Exception
    {
        String base = "SELECT Name FROM Account WHERE ";
        assertEquals(Arrays.asList("Acme Corporation", "Stark Energy", "Umbrella Health"),
            SelectTest.query(c, base + "NumberOfEmployees > 10 AND Account.NumberOfEmployees >= 1000 ORDER BY Name"));
        assertEquals(base + "NumberOfEmployees >= 1000 ORDER BY Name", sf.getLastQuery());
        assertEquals(Arrays.asList("Globex Inc", "Initech", "Wayne Foods"),
            SelectTest.query(c, base + "NumberOfEmployees < 10 OR NumberOfEmployees < 1000 ORDER BY Name"));
        assertEquals(base + "NumberOfEmployees < 1000 ORDER BY Name", sf.getLastQuery());
    }
}
