package AlbeRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

/** Logfile=JAVALOG://name sends the driver log to that java.util.logging Logger by Verbosity. */
public class LoggingTest extends StandInFixture
{
    /**
     * Each call opens its own connection and detaches the handler in finally, so records from one
     * verbosity never leak into the next run's list.
     */
    private static List<LogRecord> run(int verbosity) throws Exception
    {
        final List<LogRecord> records = new ArrayList<LogRecord>();
        Handler handler = new Handler()
        {
            public void publish(LogRecord r)
            {
                records.add(r);
            }

            public void flush()
            {
            }

            public void close()
            {
            }
        };
        Logger logger = Logger.getLogger("AlbeRixDriverLog");
        // ALL keeps the Logger from filtering anything itself, so the asserted levels and counts
        // depend only on the driver's Verbosity.
        logger.setLevel(Level.ALL);
        logger.addHandler(handler);
        try
        {
            Connection c = DmlTest.connect(sf, ";Logfile=JAVALOG://AlbeRixDriverLog;Verbosity=" + verbosity);
            // Fetching the first row makes the query actually run, not only parse.
            c.createStatement().executeQuery("SELECT Name FROM Account").next();
            c.close();
        }
        finally
        {
            logger.removeHandler(handler);
        }
        return records;
    }

    @Test
    public void verbosityChoosesWhatReachesTheLogger() throws Exception
    {
        // level 1 holds no message of a query; 3 adds the HTTP calls (FINE), 4 the SOQL parsing state (FINER)
        assertEquals(0, run(1).size());
        boolean http = false;
        for (LogRecord r : run(3))
        {
            assertEquals(Level.FINE, r.getLevel());
            // |= keeps the flag set once any record matches; the loop still checks the level of
            // every record.
            http |= r.getMessage().equals("[Connector] POST " + sf.getLoginUrl() + "/" + sf.getOrganizationId());
        }
        assertTrue(http);
        boolean soql = false;
        // Only one FINER parse-state record is required at 4; other records at this level are not
        // checked.
        for (LogRecord r : run(4))
            soql |= r.getLevel() == Level.FINER && r.getMessage().startsWith("[SOQL] Parsing State: AliasMap=");
        assertTrue(soql);
    }
}
