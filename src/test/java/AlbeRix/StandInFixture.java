package AlbeRix;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** The Salesforce stand-in, started in-process once for each test class that extends this. */
public abstract class StandInFixture
{
    protected static SalesforceStandIn sf;

    @BeforeClass
    public static void startStandIn() throws Exception
    {
        sf = SalesforceStandIn.start(0);
    }

    @AfterClass
    public static void stopStandIn()
    {
        sf.stop();
    }
}
