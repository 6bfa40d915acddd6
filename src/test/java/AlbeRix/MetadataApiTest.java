/*
 * Drives schema changes through SQL and EXEC procedures on the fixture's server, then checks the
 * result through queries and the server's object map. CREATE/ALTER/DROP TABLE, CreateCustomField,
 * MetadataDeploy, MetadataDeployDetails, MetadataRetrieve and CreateSchema are covered. The
 * invalid statements must fail with the listed fault text. Zips for deploy are built by zip() into
 * a temporary directory made once for the class. Retrieves are downloaded into that same
 * directory. A field added to the server's map without using the driver appears only after
 * SYS_CLEARMETADATACACHE, which shows the driver caches described objects.
 */
package AlbeRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Tables, fields and packages made, changed and read through the Metadata API. */
public class MetadataApiTest extends StandInFixture
{
    /**
     * Metadata API namespace attribute written into every package.xml and object file that zip()
     * builds.
     */
    private static final String NS = "xmlns=\"http://soap.sforce.com/2006/04/metadata\"";
    /**
     * Created once in makeDir and shared by every test, for deploy zips, retrieved packages and
     * schema files.
     */
    private static File dir;

    @BeforeClass
    public static void makeDir() throws Exception
    {
        dir = Files.createTempDirectory("metadata").toFile();
    }

    /**
     * Uses SELECT * so the list is every column the driver currently knows for the table, joined
     * by commas.
     */
    private static String columns(Statement st, String table) throws SQLException
    {
        ResultSetMetaData md = st.executeQuery("SELECT * FROM " + table).getMetaData();
        StringBuilder b = new StringBuilder();
        for (int i = 1; i <= md.getColumnCount(); i++)
            b.append(i > 1 ? "," : "").append(md.getColumnName(i));
        return b.toString();
    }

    /**
     * The statement must throw an SQLException whose message contains the given text; success
     * fails with the SQL as the message.
     */
    private static void failsWith(Statement st, String sql, String message)
    {
        try {
            st.execute(sql);
            fail(sql);
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    /** A zip of a package.xml naming the objects and of object files for the given ones. */
    private static File zip(String name, String members, String... objects) throws Exception
    {
        // objects alternates an object name and its XML body, so it needs an even length; with
        // none, the package names members that have no file.
        File f = new File(dir, name);
        ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f));
        z.putNextEntry(new ZipEntry("package.xml"));
        z.write(("<Package " + NS + "><types>" + members + "<name>CustomObject</name></types><version>58.0</version></Package>")
            .getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < objects.length; i += 2) {
            z.putNextEntry(new ZipEntry("objects/" + objects[i] + ".object"));
            z.write(("<CustomObject " + NS + ">" + objects[i + 1] + "</CustomObject>").getBytes(StandardCharsets.UTF_8));
        }
        z.close();
        return f;
    }

    @Test
    public void createAlterWriteDropTable() throws Exception
    {
        Connection c = DmlTest.connect(sf, "");
        Statement st = c.createStatement();
        // Column names become lowercase with a __c suffix, after the standard Id, Name and
        // CreatedDate.
        st.execute("CREATE TABLE Widget__c (Color VARCHAR(40), Qty INT)");
        assertEquals("Id,Name,CreatedDate,color__c,qty__c", columns(st, "Widget__c"));
        st.execute("ALTER TABLE Widget__c ADD Weight DOUBLE");
        // DROP COLUMN takes the API name qty__c, not the name given at creation.
        st.execute("ALTER TABLE Widget__c DROP COLUMN qty__c");
        assertEquals("Id,Name,CreatedDate,color__c,weight__c", columns(st, "Widget__c"));
        assertEquals(1, st.executeUpdate("INSERT INTO Widget__c (Name, color__c, weight__c) VALUES ('W1', 'red', 2.5)"));
        ResultSet rs = st.executeQuery("SELECT Name, color__c, weight__c FROM Widget__c");
        assertTrue(rs.next());
        assertEquals("W1|red|2.5", rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3));
        st.execute("DROP TABLE Widget__c");
        // Once the object is dropped, a query on it fails with the describe's INVALID_TYPE fault.
        failsWith(st, "SELECT * FROM Widget__c", "INVALID_TYPE");
        c.close();
    }

    /** The schema script CreateSchema makes of the table (from the connection's described objects). */
    private static String schema(Statement st, String table) throws SQLException
    {
        // With WriteToFile false the script comes back Base64-encoded in the FileData column
        // instead of being written to a file.
        ResultSet rs = st.executeQuery("EXEC CreateSchema @TableName = '" + table + "', @WriteToFile = 'false'");
        assertTrue(rs.next());
        return new String(Base64.getDecoder().decode(rs.getString("FileData")), StandardCharsets.UTF_8);
    }

    @Test
    public void createCustomFieldAndClearTheCache() throws Exception
    {
        Connection c = DmlTest.connect(sf, "");
        Statement st = c.createStatement();
        assertTrue(!schema(st, "Account").contains("Tier__c"));
        // FieldName 'Tier' on Account yields the full name Account.Tier__c, and the Length of 20
        // shows up as columnsize in the schema.
        ResultSet rs = st.executeQuery("EXEC CreateCustomField @ObjectName = 'Account', @FieldName = 'Tier', @Type = 'Text', @Length = '20'");
        assertTrue(rs.next());
        assertEquals("Account.Tier__c|true", rs.getString("FullName") + "|" + rs.getString("Success"));
        assertTrue(schema(st, "Account").contains("<attr name=\"Tier__c\" xs:type=\"string\" key=\"false\" readonly=\"false\" columnsize=\"20\""));

        // a field made behind the driver's back shows only once the cache is cleared
        SalesforceStandIn.FieldDef f = new SalesforceStandIn.FieldDef();
        f.name = "Rank__c";
        f.type = "string";
        f.label = "Rank";
        // Added straight to the server's object map, keyed by lowercase name, so the driver's
        // cached describe of Account still lacks it.
        sf.objects.get("account").fields.add(f);
        assertTrue(!schema(st, "Account").contains("Rank__c"));
        // After the cache is cleared, the next CreateSchema describes Account again and sees
        // Rank__c.
        st.execute("EXEC SYS_CLEARMETADATACACHE");
        assertTrue(schema(st, "Account").contains("<attr name=\"Rank__c\""));
        c.close();
    }

    @Test
    public void deployDetailsAndRetrieve() throws Exception
    {
        Connection c = DmlTest.connect(sf, "");
        Statement st = c.createStatement();
        File deploy = zip("deploy.zip", "<members>Gadget__c</members>", "Gadget__c",
            "<fields><fullName>Size__c</fullName><label>Size</label><type>Number</type><precision>10</precision><scale>2</scale></fields>"
            + "<label>Gadget</label><pluralLabel>Gadgets</pluralLabel>");
        // The JobId returned here is the key that MetadataDeployDetails takes below.
        ResultSet rs = st.executeQuery("EXEC MetadataDeploy @FullPath = '" + deploy.getPath() + "'");
        assertTrue(rs.next());
        assertEquals("true|Succeeded|1", rs.getString("Success") + "|" + rs.getString("Status") + "|" + rs.getString("numberComponentsDeployed"));
        String job = rs.getString("JobId");
        // A SOQL column name is removed if listed, so only the deployed object's real fields are
        // compared.
        assertEquals("Id,Name,CreatedDate,Size__c", columns(st, "Gadget__c").replace(",SOQL", ""));

        rs = st.executeQuery("EXEC MetadataDeployDetails @JobId = '" + job + "'");
        assertTrue(rs.next());
        assertEquals("Gadget__c|objects/Gadget__c.object|true|0", rs.getString("ComponentSuccesses_fullName") + "|"
            + rs.getString("ComponentSuccesses_fileName") + "|" + rs.getString("ComponentSuccesses_created") + "|" + rs.getString("NumTestsRun"));

        // The retrieved zip is written into dir, and its path is returned in FullPath.
        rs = st.executeQuery("EXEC MetadataRetrieve @DownloadLocation = '" + dir.getPath() + "'");
        assertTrue(rs.next());
        assertEquals("true", rs.getString("Success"));
        ZipInputStream z = new ZipInputStream(new FileInputStream(rs.getString("FullPath")));
        StringBuilder files = new StringBuilder();
        for (ZipEntry e = z.getNextEntry(); e != null; e = z.getNextEntry())
            files.append(e.getName()).append(": ").append(new String(z.readAllBytes(), StandardCharsets.UTF_8)).append("\n");
        z.close();
        // Retrieved entries sit under the unpackaged/ folder, and the object file keeps the
        // field's XML as deployed.
        assertTrue(files.toString(), files.indexOf("unpackaged/package.xml: ") >= 0 && files.indexOf("<members>Gadget__c</members>") > 0);
        assertTrue(files.toString(), files.indexOf("unpackaged/objects/Gadget__c.object: ") >= 0
            && files.indexOf("<fullName>Size__c</fullName><label>Size</label><type>Number</type><precision>10</precision><scale>2</scale>") > 0);
        c.close();
    }

    @Test
    public void createSchema() throws Exception
    {
        Connection c = DmlTest.connect(sf, "");
        Statement st = c.createStatement();
        File file = new File(dir, "Account.rsd");
        // With FileName set, the script is written to that path, and Result and SchemaFile report
        // it.
        ResultSet rs = st.executeQuery("EXEC CreateSchema @TableName = 'Account', @FileName = '" + file.getPath() + "'");
        assertTrue(rs.next());
        assertEquals("Success|" + file.getPath(), rs.getString("Result") + "|" + rs.getString("SchemaFile"));
        String rsd = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(rsd, rsd.contains("<rsb:info title=\"Account\"") && rsd.contains("<attr name=\"Id\" xs:type=\"string\" key=\"true\" readonly=\"true\"")
            && rsd.contains("<input name=\"SOQL\"") && rsd.contains("<rsb:script method=\"GET\"><rsb:push op=\"salesforceadoSelect\" /></rsb:script>"));
        // The file text must equal what the Base64 path returns, so both ways produce one script.
        assertEquals(rsd, schema(st, "Account"));
        c.close();
    }

    @Test
    public void rulesAndFaults() throws Exception
    {
        Connection c = DmlTest.connect(sf, "");
        Statement st = c.createStatement();
        // 'Part' gets the __c suffix; BOOLEAN is allowed here only because it has a DEFAULT,
        // unlike the Flag column below.
        st.execute("CREATE TABLE Part (Code VARCHAR(10) NOT NULL DEFAULT 'x', Active BOOLEAN DEFAULT false, Notes VARCHAR(1000))");
        ResultSet rs = st.executeQuery("SELECT * FROM Part__c");
        ResultSetMetaData md = rs.getMetaData();
        // Columns 4 to 6 follow the three standard ones in declaration order.
        assertEquals("code__c,active__c,notes__c", md.getColumnName(4) + "," + md.getColumnName(5) + "," + md.getColumnName(6));
        SalesforceStandIn.SObjectType part = sf.objects.get("part__c");
        // VARCHAR(10) maps to string of length 10, BOOLEAN to boolean with length 0, and
        // VARCHAR(1000) to textarea of length 1000.
        assertEquals("string 10,boolean 0,textarea 1000", part.field("code__c").type + " " + part.field("code__c").length + ","
            + part.field("active__c").type + " " + part.field("active__c").length + "," + part.field("notes__c").type + " " + part.field("notes__c").length);

        // Part__c names the object just made from 'Part', so the second create is a duplicate.
        failsWith(st, "CREATE TABLE Part__c (Code VARCHAR(10))", "DUPLICATE_DEVELOPER_NAME");
        failsWith(st, "ALTER TABLE Part__c ADD Flag BOOLEAN", "Specifying the default value for the boolean custom fields is required by Salesforce. Field: Flag.");
        failsWith(st, "ALTER TABLE Part__c ADD Ref VARCHAR(18) PRIMARY KEY", "You can not deifine a column as Primary Key");
        failsWith(st, "ALTER TABLE Part__c DROP COLUMN Missing", "No CustomField named Part__c.Missing__c found");
        failsWith(st, "DROP TABLE Nothing__c", "INVALID_TYPE");
        failsWith(st, "EXEC CreateCustomField @ObjectName = 'Nothing', @FieldName = 'X', @Type = 'Text'", "INVALID_TYPE");

        // The package lists Ghost__c but carries no object file for it, so the deploy returns
        // Failed with one component error instead of throwing.
        ResultSet d = st.executeQuery("EXEC MetadataDeploy @FullPath = '" + zip("missing.zip", "<members>Ghost__c</members>").getPath() + "'");
        assertTrue(d.next());
        assertEquals("false|Failed|1", d.getString("Success") + "|" + d.getString("Status") + "|" + d.getString("NumberComponentErrors"));
        d = st.executeQuery("EXEC MetadataDeployDetails @JobId = '" + d.getString("JobId") + "'");
        assertTrue(d.next());
        // The failure details name the missing component and the server's problem text.
        assertEquals("Ghost__c|No CustomObject named: Ghost__c found", d.getString("ComponentFailures_fullName") + "|" + d.getString("ComponentFailures_problem"));
        c.close();
    }
}
