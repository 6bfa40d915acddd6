package AlbeRix;

import static AlbeRix.SelectTest.query;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Arrays;

import org.junit.Test;

/** D7: a user-defined view queried with its own column list, WHERE and ORDER BY. */
public class ViewQueryTest
{
    @Test
    public void outerClausesApplyOverTheView() throws Exception
    {
        SalesforceStandIn sf = SalesforceStandIn.start(0);
        File file = File.createTempFile("views", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), "Mid = SELECT Name, Industry, AnnualRevenue FROM Account WHERE AnnualRevenue > 20000000\n"
            .getBytes(StandardCharsets.UTF_8));
        Connection c = DmlTest.connect(sf, ";UserDefinedViews=" + file.getPath());
        try {
            assertEquals(Arrays.asList("Wayne Foods|45000000", "Globex Inc|98000000"),
                query(c, "SELECT Name, AnnualRevenue FROM Mid WHERE Industry = 'Manufacturing' ORDER BY Name DESC"));
            assertEquals(Arrays.asList("Umbrella Health", "Stark Energy", "Globex Inc", "Acme Corporation"),
                query(c, "SELECT v.Name FROM Mid v WHERE v.AnnualRevenue > 50000000 ORDER BY v.Name DESC"));
        } finally {
            c.close();
            sf.stop();
        }
    }
}
