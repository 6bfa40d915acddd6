package AlbeRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.Arrays;

import org.junit.Test;

/** Picklist columns read as their labels, by toLabel(..) or by TranslatePickListFields. */
public class PickListLabelTest extends StandInFixture
{
    @Test
    public void toLabelReadsTheLabel() throws Exception
    {
        Connection c = DmlTest.connect(sf, "");
        try {
            assertEquals(Arrays.asList("Stark Energy|Energy & Utilities", "Globex Inc|Manufacturing"), SelectTest.query(c,
                "SELECT Name, toLabel(Industry) AS Industry FROM Account WHERE Name IN ('Stark Energy', 'Globex Inc') ORDER BY Name DESC"));
            assertTrue(sf.getLastQuery(), sf.getLastQuery().contains("toLabel(Industry)"));
            // under another alias, next to the value itself
            assertEquals(Arrays.asList("Energy & Utilities|Energy"), SelectTest.query(c,
                "SELECT toLabel(Industry) AS Label, Industry FROM Account WHERE Name = 'Stark Energy'"));
        } finally {
            c.close();
        }
        // TranslatePickListFields wraps the picklist columns in toLabel
        c = DmlTest.connect(sf, ";TranslatePickListFields=true");
        try {
            assertEquals(Arrays.asList("Stark Energy|Energy & Utilities"), SelectTest.query(c, "SELECT Name, Industry FROM Account WHERE Name = 'Stark Energy'"));
            assertTrue(sf.getLastQuery(), sf.getLastQuery().contains("toLabel(Industry)"));
        } finally {
            c.close();
        }
    }
}
