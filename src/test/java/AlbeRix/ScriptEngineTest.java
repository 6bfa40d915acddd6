/*
 * Runs a small inline script through ScriptEngine with different method names and a Table input.
 * The tests check which sub-scripts run for each method, and what rsb:set and rsb:push leave in
 * the result rows. They also check that an unmapped op, an unsupported tag and a script file that
 * cannot be loaded each fail with their own exception and message. The last test checks that edits
 * made through XmlEntryList reach its feed node and leave the feed's other children where they
 * are.
 */
package AlbeRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The rules of the script engine that the connection test (SYS_CONNECT) and the table scripts rest on. */
public class ScriptEngineTest
{
    /**
     * The top-level rsb:set runs for every method before the matching sub-script, so GET sees
     * suffix "-Account" and yields "get-Account"; "POST,MERGE" lets one sub-script serve two
     * methods.
     */
    private static final String SCRIPT = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"
        + "<rsb:info title=\"T\"><input name=\"Table\" required=\"true\" /><attr name=\"X\" xs:type=\"string\" /></rsb:info>"
        + "<rsb:set attr=\"suffix\" value=\"-[Table]\" />"
        + "<rsb:script method=\"GET\"><rsb:set attr=\"out.x\" value=\"get[suffix]\" /><rsb:push item=\"out\" /></rsb:script>"
        + "<rsb:script method=\"POST,MERGE\"><rsb:push /></rsb:script>"
        + "<rsb:script method=\"DELETE\"><rsb:push op=\"salesforceadoNoSuchOp\" /></rsb:script>"
        + "<rsb:script method=\"GETDELETED\"><rsb:nosuch /></rsb:script>"
        + "</rsb:script>";

    /**
     * Each call builds a new engine and a new input row with Table=Account, so no test depends on
     * another.
     */
    private static DataRow[] run(String method) throws AuthException
    {
        DataRow input = new DataRow();
        input.set("Table", "Account");
        return new ScriptEngine(SCRIPT).run(method, input, new CommandContext());
    }

    @Test
    public void theMethodPicksTheSubScriptsThatRun() throws Exception
    {
        // The lower-case "get" still picks the GET sub-script, so methods are matched without
        // regard to case.
        DataRow[] get = run("get");
        assertEquals(1, get.length);
        assertEquals("get-Account", get[0].get("x"));

        // a plain push pushes the input item, with what rsb:set added to it
        DataRow[] merge = run("MERGE");
        assertEquals(1, merge.length);
        assertEquals("Account", merge[0].get("Table"));
        assertEquals("-Account", merge[0].get("suffix"));

        // PUT matches no sub-script, so nothing is pushed and the result is an empty array, not an
        // error.
        assertEquals(0, run("PUT").length);
    }

    @Test
    public void unknownScriptsOperationsAndTagsFail() throws Exception
    {
        try
        {
            run("DELETE");
            fail();
        }
        catch (AuthException e)
        {
            assertEquals("The operation [salesforceadoNoSuchOp] has not been mapped.", e.getMessage());
        }
        try
        {
            run("GETDELETED");
            fail();
        }
        catch (TagException e)
        {
            assertEquals("The tag \"rsb:nosuch\" is not supported.", e.getMessage());
        }
        try
        {
            // A script name that cannot be loaded fails with AuthException, the same type as an
            // unmapped op, and the message names the file.
            ScriptEngine.load("NOSUCHSCRIPT.RSD");
            fail();
        }
        catch (AuthException e)
        {
            assertTrue(e.getMessage().contains("NOSUCHSCRIPT.RSD"));
        }
    }

    @Test
    public void entryListKeepsItsEntriesTogether()
    {
        XmlNode feed = new XmlNode("feed");
        feed.appendChild(new XmlNode("title"));
        XmlEntryList entries = new XmlEntryList(feed);
        XmlNode first = new XmlNode("entry");
        entries.add(0, new XmlEntry(first));
        entries.add(new XmlEntry(new XmlNode("entry")));
        // Index 1 is the second entry, not the title: the list counts only entries, so the feed
        // keeps title then first, two children in that order.
        entries.remove(1);
        assertEquals(2, feed.getChildCount());
        assertEquals("title", feed.getChildAt(0).getName());
        assertTrue(feed.getChildAt(1) == first);
    }
}
